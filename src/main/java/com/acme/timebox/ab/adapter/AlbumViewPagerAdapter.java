/*
 * Shows each photo as a zoomable TouchImageView page in a ViewPager, loading the local file or
 * else the server original through ImageLoader. A tap on a page is passed to the
 * OnViewUpdateListener as onViewTop. delViewPagerItem deletes one photo by queuing a
 * DelTaskListener task on AbTaskQueue. On success the photo is removed from mPics, which is the
 * same list the activity holds, the pages are rebuilt and onDelSuccViewUpdate is called; on
 * failure onDelFailViewUpdate is called. Because getItemPosition always returns POSITION_NONE,
 * every notifyDataSetChanged recreates all pages.
 */
package com.acme.timebox.ab.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.dataloader.AlbumDeleteListener;
import com.acme.timebox.ab.dataloader.DelTaskListener;
import com.acme.timebox.ab.task.AbTaskItem;
import com.acme.timebox.ab.task.thread.AbTaskQueue;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.view.TouchImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册 ViewPager 的适配器
 */
public class AlbumViewPagerAdapter extends PagerAdapter implements AlbumDeleteListener{
	private List<BasePhotoObject> mPics = null;
	private Context mContext = null;
	private OnViewUpdateListener mOnViewUpdateListener = null;
	/**
	 * Records each requested delete; it is cleared whichever way the task ends.
	 */
	List<DelTaskListener.DelPhotoInfo> mDelInfos = new ArrayList<DelTaskListener.DelPhotoInfo>();
	/**
	 * Index of the photo to remove, found again when the task succeeds.
	 */
	private int mCurIndex = 0; //保存当前删除的照片在照片列别中的位置
	AbTaskQueue mDelQueue = AbTaskQueue.newInstance();//任务队列
	
	public interface OnViewUpdateListener{
		/**
		 * 照片点击时，使相册界面的底边和顶边消失或者显示
		 */
		public void onViewTop(View view);
		/**
		 * 删除成功后 ViewPage 界面根据当前数据集合的 
		 * 数量情况选择是否关闭界面
		 */
		public void onDelSuccViewUpdate();
		/**
		 * 删除失败
		 */
		public void onDelFailViewUpdate();
	}
	
	public AlbumViewPagerAdapter(Context context) {
		mContext = context;
	}
	
	public AlbumViewPagerAdapter(Context context,List<BasePhotoObject> pics) {
		mContext = context;
		mPics = pics;
	}
	
	public void setPics(List<BasePhotoObject> pics) {
		mPics = pics;
	}
	
	public List<BasePhotoObject> getPics() {
		return mPics;
	}
	
	public void setViewTapListener(OnViewUpdateListener onViewUpdateListener) {
		mOnViewUpdateListener = onViewUpdateListener;
	}
	
	@Override
	public int getCount() {
		// Safe to call before setPics, when mPics is still null.
		return mPics == null?0:mPics.size();
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		BasePhotoObject photoObject = mPics.get(position);
		// A new view for each page, with no recycling; the view itself is the key object, as
		// isViewFromObject compares by identity.
		TouchImageView photoView = new TouchImageView(container.getContext());
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setViewTapListener must be called before any page is tapped.
				mOnViewUpdateListener.onViewTop(v);
			}
		});
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// -1 is RelativeLayout.TRUE, so the page is centered vertically.
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL,-1);
		container.addView(photoView, layoutParams);
		
		/**
		 * 数据库中存储的地址，本地优先，本地的文件被删除后，显示服务器上的原图
		 */
		String disPlayUrl = photoObject.getLocalPath();
		File localPhotoFile = new File(disPlayUrl);
		if(!localPhotoFile.exists()){
			//这里与 GridViewAdapter 有所不同，不显示缩略图
			disPlayUrl = photoObject.getServerUrl();
		}else{
			if(disPlayUrl.startsWith("/")){
				disPlayUrl = "file://" + disPlayUrl;
			}else{
				disPlayUrl = "file:///" + disPlayUrl;
			}
		}
		ImageLoader.getInstance().displayImage(disPlayUrl, photoView);
		return photoView;
	}
	
	@Override
	public int getItemPosition(Object object) {//被调用 notifyDataSetChanged()时ImageView的内容会被刷新
	    // Forces the ViewPager to destroy and recreate every page on notifyDataSetChanged, so
	    // after a removal each page shows the photo now at its index.
	    return POSITION_NONE;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	public void delViewPagerItem(int curIndex){
		mCurIndex = curIndex;
	  	DelTaskListener.DelPhotoInfo delPhotoInfo = new DelTaskListener.DelPhotoInfo();
	  	// Read now and captured as final, so the success callback can find this same photo later.
	  	final BasePhotoObject delPhoto = mPics.get(curIndex);
	  	delPhotoInfo.setPhotoObject(delPhoto);
	  	delPhotoInfo.setIsDeleted(true);
		mDelInfos.add(delPhotoInfo);
		List<DelTaskListener.DelPhotoInfo> delInfos = new ArrayList<DelTaskListener.DelPhotoInfo>();
		delInfos.add(delPhotoInfo);
		AbTaskItem delTask = new AbTaskItem();
		// The task listener gets a list of its own, holding only this photo.
		DelTaskListener delTaskListener= new DelTaskListener(mContext,delInfos);
		delTaskListener.setAlbumDeleteListener(new AlbumDeleteListener() {
			@Override
			public void onDelDropDrown() {
				AlbumViewPagerAdapter.this.onDelDropDrown();
			}

			@Override
			public void onDelConfirmed() {
				AlbumViewPagerAdapter.this.onDelConfirmed();
			}

			@Override
			public void onDelCancel() {
				AlbumViewPagerAdapter.this.onDelCancel();
			}

			@Override
			public void onDelSuccess(List<DelTaskListener.DelPhotoInfo> infos) {
				// The list may change while the task waits in the queue, so the index is found
				// again; for example, index 2 becomes 1 if photo 0 was removed first. If the photo
				// is gone, nothing is done.
				mCurIndex = mPics.indexOf(delPhoto);
				if(mCurIndex >= 0){
					AlbumViewPagerAdapter.this.onDelSuccess(infos);
				}
			}

			@Override
			public void onDelFail(List<DelTaskListener.DelPhotoInfo> infos) {
				AlbumViewPagerAdapter.this.onDelFail(infos);
			}
		});
		delTask.setListener(delTaskListener);	
		// Runs in the background queue; the result comes back through the listener set above.
		mDelQueue.execute(delTask);
	}

	@Override
	public void onDelDropDrown() {
		
	}

	@Override
	public void onDelConfirmed() {
		
	}

	@Override
	public void onDelCancel() {
		
	}

	@Override
	public void onDelSuccess(List<DelTaskListener.DelPhotoInfo> delInfos) {
		AbLogUtil.e(mContext, "AlbumViewPagerAdapter delete successful!");
		//回收集合
		mDelInfos.clear();
		// Removes by the index found in onDelSuccess from the shared list, so the activity's list
		// shrinks too.
		mPics.remove(mCurIndex);
		notifyDataSetChanged();
		mOnViewUpdateListener.onDelSuccViewUpdate();
	}

	@Override
	public void onDelFail(List<DelTaskListener.DelPhotoInfo> delInfos) {
		//回收集合
		mDelInfos.clear();
		mOnViewUpdateListener.onDelFailViewUpdate();
	}
}
