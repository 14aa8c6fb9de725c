/*
 * Backs a photo grid in which position 0 is always rendered as an add-photo tile and every other
 * position as an AlbumGridViewCell with a delete control. Deletion is staged: the first delete
 * snapshots the whole list into mDelInfos, then each delete removes a photo from mPics and flags
 * its snapshot entry. delCancel rebuilds mPics from that snapshot, and delConfirmed hands the
 * snapshot with its flags to the caller. mPics is the caller's list and is changed in place.
 */
package com.acme.timebox.ab.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.acme.timebox.R;
import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.dataloader.DelTaskListener;
import com.acme.timebox.ab.util.AbAppUtil;
import com.acme.timebox.ab.view.AlbumGridViewCell;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册 GridView 的适配器
 */
public class AlbumGridViewAdapter extends BaseAdapter{
	
	/**
	 * The position passed is the photo's current index in mPics.
	 */
	public interface OnDeleteItemListener {
		public void onDeleteItem(int position);
	}
	
	private Context mContext = null;
	private List<BasePhotoObject> mPics = null;
	/**
	 * Snapshot of the list taken at the first staged delete; empty means no delete is in progress.
	 */
	private List<DelTaskListener.DelPhotoInfo> mDelInfos = new ArrayList<DelTaskListener.DelPhotoInfo>();
	private LayoutInflater mLayoutInflater = null;
	
	private static final int ITEM_TYPE_ADD_PHOTO = 0;
	private static final int ITEM_TYPE_GRIDVIE_CELL = 1;
	/**
	 * Two view types keep a recycled add-photo tile from being reused as a photo cell or the other
	 * way round.
	 */
	private static final int ITEM_TYPE_COUNT = 2;
	
	public AlbumGridViewAdapter(Context context,List<BasePhotoObject> pics) {
		mContext = context;
		mPics = pics;
		mLayoutInflater = LayoutInflater.from(mContext);
	}
	
	
	
	public int getCount() {
		return mPics.size();
	}
	
	public Object getItem(int position) {
		return mPics.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public void refreshData(List<BasePhotoObject> pics){
		// Copies into the same list object, so pics must be a different list; mPics is cleared
		// before the copy.
		mPics.clear();
		mPics.addAll(pics);
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GridViewCellHolder holder = null;
		if (convertView==null) {
			if(position==0){
				//第一个添加图片
				RelativeLayout addPhotoItemView = (RelativeLayout) mLayoutInflater.inflate(R.layout.item_select_add_photo, null, false);
				addPhotoItemView.setClickable(false);//使点击事件传播到 GridView 的 Item
				DisplayMetrics disMetrics = AbAppUtil.getDisplayMetrics(mContext);
		        // A quarter of the screen width less 10 pixels, square; a 1080-pixel screen gives
		        // (1080-10)/4 = 267.
		        int tileSize = (disMetrics.widthPixels - 10)/4;
		        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(tileSize,tileSize);
		        addPhotoItemView.setLayoutParams(layoutParams);
				convertView = addPhotoItemView;
			}else{
				//其他的是相册
				convertView = new AlbumGridViewCell(mContext,position);
			}
			holder = new GridViewCellHolder();
            holder.albumGridViewCell = (RelativeLayout) convertView;
            convertView.setTag(holder);
		} else {
			holder = (GridViewCellHolder) convertView.getTag();
		}
		// Read for every position, but the entry at position 0 is not used because that tile only
		// shows the add icon.
		final BasePhotoObject pic = mPics.get(position);
		if(position != 0 ){//类型首项不处理，显示的是添加图标，不是照片
			AlbumGridViewCell albumGridViewCell = (AlbumGridViewCell) holder.albumGridViewCell;
			albumGridViewCell.setOnDeleteItemListener(new OnDeleteItemListener(){
				@Override
				public void onDeleteItem(int cellPosition) {
					// Looks the photo up again at click time, because earlier deletes shift
					// positions after this cell was bound; -1 means it is already gone and the
					// click is ignored.
					int current = mPics.indexOf(pic);
					if(current >= 0){
						mOnDeleteItemListener.onDeleteItem(current);
					}
				}
			});
			albumGridViewCell.setPhotoOjbect(pic);//必须在 updateView() 方法之前被调用
			albumGridViewCell.updateView();
			// While any delete is staged, every photo cell shows its delete state.
			albumGridViewCell.updateDelView(mDelInfos.size()>0?true:false);
			/**
			 * 数据库中存储的地址，本地优先，本地的文件被删除后，显示缩略图
			 */
			String disPlayUrl = pic.getLocalPath();
			File localPhotoFile = new File(disPlayUrl);
			if(!localPhotoFile.exists()){
				// Falls back to the server thumbnail URL when the local file no longer exists.
				disPlayUrl = pic.getServerBrefUrl();
			}else{
				if(disPlayUrl.startsWith("/")){
					disPlayUrl = "file://" + disPlayUrl;
				}else{
					disPlayUrl = "file:///" + disPlayUrl;
				}
			}
			ImageLoader.getInstance().displayImage(disPlayUrl, albumGridViewCell.getPhotoImageView());
		}
		return convertView;
		
	}
	
	static class GridViewCellHolder {
		RelativeLayout albumGridViewCell;
    }
	
	@Override
	public int getItemViewType(int position) {
		return position==0?ITEM_TYPE_ADD_PHOTO:ITEM_TYPE_GRIDVIE_CELL;
	}
	
	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}
	
	
	
	private OnDeleteItemListener mOnDeleteItemListener = new OnDeleteItemListener(){
		@Override
		public void onDeleteItem(int position) {
			/**
			 * 先保存没有删除之前的内容
			 */
			if(mDelInfos.size()==0){
				// The snapshot is taken only once per delete session, so its positions are the
				// original ones.
				for(int i=0;i<mPics.size();i++){
					DelTaskListener.DelPhotoInfo delPhotoInfo = new DelTaskListener.DelPhotoInfo();
					delPhotoInfo.setPosition(i);
					delPhotoInfo.setPhotoObject(mPics.get(i));
					mDelInfos.add(delPhotoInfo);
				}
			}
			
			/**
			 * 这里从列表中把要删除的照片删除，不执行具体删除操作
			 */
			BasePhotoObject delPhotoObject = mPics.remove(position);
			for(int i=0;i<mDelInfos.size();i++){
				DelTaskListener.DelPhotoInfo delPhotoInfo = mDelInfos.get(i);
				// Flags the first unflagged snapshot entry that holds the same object reference as
				// the removed photo.
				if(!delPhotoInfo.getIsDeleted() && delPhotoInfo.getPhotoObject()==delPhotoObject){
					delPhotoInfo.setIsDeleted(true);
					break;
				}
			}
			notifyDataSetChanged();
		}
	};
	
	/**
	 * 取消删除操作
	 * 相册界面点击取消按钮，要删除的照片重新回到列表中
	 */
	public void delCancel(){
		//检查 list 中是否有保存的数据
		if(mDelInfos.size()==0){
			return;
		}
		//复原数据
		mPics.clear();
		// The snapshot keeps the original order, so restored photos return to their former places.
		for(int i=0;i<mDelInfos.size();i++){
			mPics.add(mDelInfos.get(i).getPhotoObject());
		}
		/**
		 * 清除
		 */
		mDelInfos.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * 确认删除,将要删除的内容传递出去
	 */
	public void delConfirmed(List<DelTaskListener.DelPhotoInfo> delConfirmInfos){
		// Appends every snapshot entry, flagged or not; callers tell deleted ones apart with
		// getIsDeleted. The snapshot itself is not cleared here.
		delConfirmInfos.addAll(mDelInfos);
	}
	
	public void cancel(){
		// After this the adapter should not be asked for views, because mPics may be null.
		clearDelInfos();
		if(mPics!=null && mPics.size()>0){
			mPics.clear();
			mPics = null;
		}
	}
	
	/**
	 * 清除要删除的数据，只是清空一下，并没有做回收处理
	 */
	public void clearDelInfos(){
		if(mDelInfos!=null && mDelInfos.size()>0){
			mDelInfos.clear();
		}
	}
}
