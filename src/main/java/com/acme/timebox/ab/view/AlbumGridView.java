/*
 * Stacks a four-column GridView of photos above a fixed blank strip inside a vertical
 * LinearLayout. It measures itself with a very large AT_MOST height, so the grid lays out all of
 * its rows instead of scrolling on its own. Callers hand the adapter and the item listeners
 * through to the inner grid. Once the grid has children, addViewReceivers walks them alongside the
 * photo list and registers an upload-progress receiver with UploadManager for each photo that
 * still needs uploading.
 */
package com.acme.timebox.ab.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.dataloader.UploadManager;
import com.acme.timebox.ab.dataloader.UploadProgressRecevier;
import com.acme.timebox.ab.util.AbStrUtil;

import java.util.List;

/**
 * 展开的GridView
 */
public class AlbumGridView extends LinearLayout {

	private GridView mGridView = null;
	private static final int GRIDVIEW_NUMCOLUMNS = 4;
	private static final int GRIDVIEW_HORIZONTALSPACING = 6;
	private static final int GRIDVIEW_VERTICALSPACING = 6;
	private Context mContext = null;
	private List<BasePhotoObject> mPics;
  
	/**
	 * Inflation constructor: mPics stays null and setLayout is not called, so addViewReceivers
	 * depends on the list-taking constructor.
	 */
	public AlbumGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGridView(context);
	}

	public AlbumGridView(Context context,List<BasePhotoObject> value) {
		super(context);
		// 1 is LinearLayout.VERTICAL, which places the grid above the blank strip.
		setOrientation(1);
		mPics = value;
		mContext = context;
		initGridView(context);
		setLayout();
	}
	
	private void initGridView(Context context) {
		mContext = context;
		
		//适配列表
		mGridView = new GridView(mContext);
		
		LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		mGridView.setHorizontalSpacing(GRIDVIEW_HORIZONTALSPACING);
		mGridView.setVerticalSpacing(GRIDVIEW_VERTICALSPACING);
		mGridView.setNumColumns(GRIDVIEW_NUMCOLUMNS);
		mGridView.setGravity(Gravity.CENTER);
		//将selector设置为透明
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The grid is added before addBlankView runs, so the strip ends up below the grid.
		addView(mGridView, gridParams);
		
		addBlankView();
	}
	
	public GridView getGridView() {
		return mGridView;
	}

	public void setLayout() {
		LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(cellParam);
	}

	/**
	 * A null adapter is ignored, so any adapter set earlier stays in place.
	 */
	public void setAdapter(ListAdapter gridViewAdapter) {
		if (gridViewAdapter != null) {
			mGridView.setAdapter(gridViewAdapter);
		}
	}

	/**
	 * A null listener is ignored rather than clearing a listener set earlier.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		if (onItemClickListener != null) {
			mGridView.setOnItemClickListener(onItemClickListener);
		}
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onLongClickListener){
		if (onLongClickListener != null) {
			mGridView.setOnItemLongClickListener(onLongClickListener);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can encode. With AT_MOST, the
		// grid reports the full height of every row, which lets it sit inside a scrolling parent.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	public void addBlankView(){
		//底部空白视图
		LinearLayout blankView=new LinearLayout(mContext);
		// The height of 90 is in raw pixels, so the strip's physical size changes with screen
		// density.
		LinearLayout.LayoutParams blankViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 90);
		addView(blankView, blankViewParams);
	}
	
	/*
	 * 添加每个项目的广播接收器
	 */
	public void addViewReceivers(){
		UploadManager uploadManager=UploadManager.getInstance(mContext);
		//从1开始，跳过第一项
		for(int i=1;i<mGridView.getChildCount();i++){
			String localPath=mPics.get(i).getLocalPath();
			// A receiver is registered only when the photo has a local file and its state is not
			// PHOTO_UPLOADED.
			if(!AbStrUtil.isEmpty(localPath)&&mPics.get(i).getUploadCompleted()!=AbConstant.PHOTO_UPLOADED){
				// The action string joins a fixed prefix, the local path and the day id. A
				// progress broadcast therefore reaches this cell only if its action is built the
				// same way.
				uploadManager.addViewReceiver(
					new UploadProgressRecevier(
						mContext, 
						"com.acme.time.ab.progress"+localPath+mPics.get(i).getDayId(), 
						mGridView.getChildAt(i)
					)
				);
			}
		}
		
	}

	
}
