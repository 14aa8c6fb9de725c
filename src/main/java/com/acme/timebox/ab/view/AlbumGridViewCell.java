/*
 * Builds one square grid cell for a photo. The cell holds a full-size image, a delete button at
 * top right, centred percentage text and an upload-success badge at top left. The constructor
 * reads the screen size, sizes the cell to a quarter of the width less a margin, then creates the
 * child views. After setPhotoOjbect, updateView refreshes the progress from the upload database
 * and the badge from the photo's state. updateProgress takes live counts and marks the photo
 * uploaded once the count reaches the total. A click on the delete button reports the cell's
 * position to the registered listener.
 */
package com.acme.timebox.ab.view;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.R;
import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.Object.PhotoUploadBlockObject;
import com.acme.timebox.ab.adapter.AlbumGridViewAdapter;
import com.acme.timebox.ab.db.dao.PhotoUploadDBDao;
import com.acme.timebox.ab.util.AbAppUtil;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;

import java.util.List;

/**
 * 展开GridView的Item
 */
public class AlbumGridViewCell extends RelativeLayout implements View.OnClickListener {

	/** 默认背景颜色 */
	private static final String DEFAULT_BG_COLOR = "#DCDFE3";
	/**
	 * Static, so all cells share the screen size read most recently; each constructor overwrites
	 * it.
	 */
	private static int mScreenWidth = 0;
	private static int mScreenHeight = 0;
	
	private Context mContext = null;
	private ImageView mPhototImageView = null;
	private ImageView mDeleteImageView = null;
	private TextView mProgressTextView = null;
	private ImageView mUploadSuccImageView=null;
	private BasePhotoObject mPhotoObject = null;
	/**
	 * Position reported to the delete listener; it is set once, in the constructor.
	 */
	private int mPosition = -1;
	
	private AlbumGridViewAdapter.OnDeleteItemListener mOnDeleteItemListener = null;

	public AlbumGridViewCell(Context context, int position) {
		super(context);
		mContext = context;
		mPosition = position;
		
		// Order matters: the screen width must be read before setLayout computes the cell size
		// from it.
		calWidthAndHeight();
		setLayout();
		initView();
	}
	
	public void setOnDeleteItemListener(AlbumGridViewAdapter.OnDeleteItemListener onDeleteItemListener){
		mOnDeleteItemListener = onDeleteItemListener;
	}
	
	/**
	 * Each init method creates its view only when the field is still null, so calling initView
	 * again adds no duplicate children.
	 */
	public void initView() {
		//默认背景
		setBackgroundColor(Color.parseColor(DEFAULT_BG_COLOR));
		
		//初始化图片
		initPhotoView();
		//初始化删除按钮
		initDeleteView();
		//初始化上传进度
		initProgressView();
		//初始化上传成功
		initUploadSuccView();
	}
	
	/**
	 * Does nothing until setPhotoOjbect has supplied a photo.
	 */
	public void updateView() {
	    // 初始化页面
		if (mPhotoObject != null){
			updateProgressView();
			// 如果是上传成功状态
			updateUploadSuccView((mPhotoObject.getUploadCompleted()==AbConstant.PHOTO_UPLOADED?true:false));
		}
		
	}

	public void initPhotoView(){
		if(mPhototImageView == null){
			mPhototImageView = new ImageView(mContext);
			mPhototImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			LayoutParams photoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(mPhototImageView, photoParams);
		}
	}
	
	public void initDeleteView(){
		if(mDeleteImageView == null){
			mDeleteImageView = new ImageView(mContext);
			mDeleteImageView.setBackgroundResource(R.drawable.item_gridview_delete);
			mDeleteImageView.setVisibility(View.GONE);
			mDeleteImageView.setOnClickListener(this);
			
			LayoutParams deleteParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			//右上角
			deleteParams.addRule(ALIGN_PARENT_RIGHT);
			deleteParams.addRule(ALIGN_PARENT_TOP);
			addView(mDeleteImageView, deleteParams);
		}
	}
	
	public void initProgressView(){
		if(mProgressTextView == null){
			mProgressTextView = new TextView(mContext);
			mProgressTextView.setTextColor(Color.WHITE);
			// Text size is 65 raw pixels, not scaled for screen density.
			mProgressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,65);
			mProgressTextView.setVisibility(View.VISIBLE);
			LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			//中间
			progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(mProgressTextView, progressParams);	
		}
	}
	
	
	public void initUploadSuccView(){
		if(mUploadSuccImageView==null){
			mUploadSuccImageView=new ImageView(mContext);
			mUploadSuccImageView.setBackgroundResource(R.drawable.item_upload_succ);
			
			LayoutParams uploadSuccParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			//左上角
			uploadSuccParams.addRule(ALIGN_PARENT_LEFT);
			uploadSuccParams.addRule(ALIGN_PARENT_TOP);
			addView(mUploadSuccImageView, uploadSuccParams);	
		}
	}
	
	
	/**
	 * Relies on initUploadSuccView having created the badge, which the constructor does.
	 */
	public void updateUploadSuccView(boolean isVisible){
		//每次更新数据源，刷新数据，确定是否显示上传成功
		mUploadSuccImageView.setVisibility(isVisible?View.VISIBLE:View.GONE);
	}
	
	
	public void updateDelView(boolean isVisible) {
		// Visibility changes only when the photo has a local file or a server URL. Otherwise the
		// button keeps its current state, which starts as GONE. A photo object must already be
		// set.
		if(!AbStrUtil.isEmpty(mPhotoObject.getLocalPath())||!AbStrUtil.isEmpty(mPhotoObject.getServerBrefUrl())){
			mDeleteImageView.setVisibility(isVisible?View.VISIBLE:View.GONE);
		}
	}
	
	/*
	 * 从数据库中查询更新
	 */
	public void updateProgressView(){
		// Only photos in the uploading state query the database; for any other state the progress
		// text is left as it is.
		if(mPhotoObject.getUploadCompleted()==AbConstant.PHOTO_UPLOADING){
			PhotoUploadDBDao photoUploadDBDao=new PhotoUploadDBDao(mContext);
			photoUploadDBDao.startReadableDatabase();
			// Selects this photo's block rows for its day and local path whose is_upload column is
			// 1, meaning blocks already sent.
			List<PhotoUploadBlockObject> uploadBlockList=photoUploadDBDao.queryList(
					"day_id=? and local_path=? and is_upload=?", 
					new String[]{
						mPhotoObject.getDayId(),
						mPhotoObject.getLocalPath(),
						String.valueOf(1)
					});
			
			// The database is closed before the list is read; the result list is already in
			// memory.
			photoUploadDBDao.closeDatabase();
			if(uploadBlockList.size()>0){
				// Integer percentage: finished rows times 100, divided by the slice count on the
				// first row. For example, 3 rows of an 8-slice upload give 300 / 8 = 37%.
				mProgressTextView.setText(String.valueOf(uploadBlockList.size()*100/uploadBlockList.get(0).getSlices())+"%");
				mProgressTextView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 设置布局
	 */
	public void setLayout() {
		AbsListView.LayoutParams cellParam = new AbsListView.LayoutParams(getCellWidth(), getCellHeight());
		setLayoutParams(cellParam);
	}
	
	public ImageView getPhotoImageView() {
		return mPhototImageView;
	}

	/**
	 * 获取Cell宽
	 */
	public int getCellWidth() {
		// Four columns with 15 pixels held back for spacing. On a 1080-pixel-wide screen, (1080 -
		// 15) / 4 = 266 pixels.
		return (mScreenWidth-15)/ 4;
	}

	/**
	 * 获取Cell的长，方形，与宽相同
	 */
	public int getCellHeight() {
		// Same formula as the width, so the cell is square.
		return (mScreenWidth-15)/ 4;
	}

	public void calWidthAndHeight() {
		// 屏幕宽度
		DisplayMetrics disMetrics = AbAppUtil.getDisplayMetrics(mContext);
		mScreenWidth = disMetrics.widthPixels;
		mScreenHeight = disMetrics.heightPixels;
	}
	
	public void updateProgress(int update, int totals) {
		// Integer division: update 5 of totals 20 gives 25%. A totals of 0 would throw
		// ArithmeticException.
		mProgressTextView.setText(String.valueOf(update*100/totals)+"%");
		AbLogUtil.e(mContext, mProgressTextView.getText().toString());
		// Only an exact match of update and totals hides the text, shows the badge and changes the
		// photo's state. This step needs a photo object.
		if(update==totals){
			
			updateProgressVisible(false);
			
			// 完成后显示成功的标志，设置状态为上传成功
			showUploadSuccView(true);
			mPhotoObject.setUploadCompleted(AbConstant.PHOTO_UPLOADED);
			
		}
	}
	
  //显示上传成功的图片
	public void showUploadSuccView(boolean isVisible){
		// Creates the badge lazily if initUploadSuccView has not created it yet, using the same
		// top-left placement.
		if(mUploadSuccImageView==null){
			mUploadSuccImageView=new ImageView(mContext);
			mUploadSuccImageView.setBackgroundResource(R.drawable.item_upload_succ);
			LayoutParams uploadSuccParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			//左上角
			uploadSuccParams.addRule(ALIGN_PARENT_LEFT);
			uploadSuccParams.addRule(ALIGN_PARENT_TOP);	
			addView(mUploadSuccImageView, uploadSuccParams);
		}
		mUploadSuccImageView.setVisibility(isVisible?View.VISIBLE:View.GONE);
	}
	
	
	public void updateProgressVisible(boolean isVisible) {
		mProgressTextView.setVisibility(isVisible?View.VISIBLE:View.GONE);
	}

	public void setPhotoOjbect(BasePhotoObject photoObject) {
		mPhotoObject = photoObject;
	}
	
	public BasePhotoObject getPhotoObject() {
		return mPhotoObject;
	}

	@Override
	public void onClick(View v) {
		// 监听删除按钮
		if (mDeleteImageView == v && mOnDeleteItemListener != null) {
			mOnDeleteItemListener.onDeleteItem(mPosition);
		}
		
	}
	
}
