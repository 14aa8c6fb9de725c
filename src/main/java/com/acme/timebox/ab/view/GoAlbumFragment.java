/*
 * Shows an album as a tree: the id read from the fragment arguments goes to AlbumDataLoader, and
 * its success callback adds one node per day, each with a single child node whose GridViewHolder
 * shows that day's pictures. Grid callbacks start a gallery pick or the pager activity through the
 * parent fragment, and onActivityResult routes each result back to the matching grid. The delete
 * bar, the back key and the anonymous AlbumDeleteListener drive one delete mode across all grids,
 * queueing confirmed deletions on an AbTaskQueue and hiding the floating window while the bar is
 * shown. onCreate must run before onCreateView, because the loader it builds is used there.
 */
package com.acme.timebox.ab.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.acme.timebox.R;
import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.Object.DaysResponseObject;
import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.ab.activity.AlbumViewPagerActivity;
import com.acme.timebox.ab.dataloader.AlbumDataLoader;
import com.acme.timebox.ab.dataloader.AlbumDeleteListener;
import com.acme.timebox.ab.dataloader.DelTaskListener;
import com.acme.timebox.ab.dataloader.UploadManager;
import com.acme.timebox.ab.floatview.FloatWindow;
import com.acme.timebox.ab.floatview.StandOutWindow;
import com.acme.timebox.ab.http.AbHttpUtil;
import com.acme.timebox.ab.task.AbTaskItem;
import com.acme.timebox.ab.task.thread.AbTaskQueue;
import com.acme.timebox.ab.treeview.holder.AlbumDayHolder;
import com.acme.timebox.ab.treeview.holder.GridViewHolder;
import com.acme.timebox.treeview.TreeNode;
import com.acme.timebox.treeview.AndroidTreeView;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.ab.util.AbToastUtil;
import com.acme.timebox.go.GoAlbumInputDataManager;
import com.acme.timebox.protocol.data.DataPlan;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the loader's result listener, as the click listener of every grid, and as the click
 * handler for the two delete-bar buttons.
 */
public class GoAlbumFragment extends Fragment implements ViewRefreshListener,GridViewHolder.GridViewOnclickListener,View.OnClickListener {

	public GoAlbumFragment() {
	}

	private Context mContext = null;
	private DataPlan mDataPlan = null;
	private TreeNode mAlbumRootNode = null;
	private AndroidTreeView mAlbumTreeView;
	LinearLayout mDelConfirmCancelView = null;
	private AlbumDataLoader mAlbumDataLoader = null;
	/**
	 * Static so getGoingId can read it without an instance; each view creation that finds
	 * arguments overwrites it with that fragment's id.
	 */
	private static String mGoingId = null;
	ViewGroup containerView = null;
	/**
	 * Grid waiting for a gallery pick result; set in onAddPhotoClick and cleared once a picked
	 * path has been added.
	 */
	private GridViewHolder mAddPhotoGridViewHolder = null;
	private Button mDelConfirmButton = null;
	private Button mDelCancelButton = null;
	private StandOutWindow.OnFloatWinListener mOnFloatWinListener = null;
	/**
	 * Created lazily on the first confirmed delete and cancelled in cancel().
	 */
	private AbTaskQueue mDelQueue = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached here; the returned view is attached by the fragment manager.
		containerView = (ViewGroup) inflater.inflate(
				R.layout.fragment_go_album, container, false);
		mContext = getActivity();
		mDelConfirmCancelView = (LinearLayout) containerView
				.findViewById(R.id.delete_view);
		mDelConfirmCancelView.setVisibility(View.GONE);
		mDelConfirmButton = (Button)mDelConfirmCancelView.findViewById(R.id.del_ok);
		mDelConfirmButton.setOnClickListener(this);
		mDelCancelButton = (Button)mDelConfirmCancelView.findViewById(R.id.delete_cancel);
		mDelCancelButton.setOnClickListener(this);
		mAlbumRootNode = TreeNode.root();
		mAlbumTreeView = new AndroidTreeView(getActivity(), mAlbumRootNode);
		mAlbumTreeView.setDefaultAnimation(false);
		
		if(containerView != null){
			// Index 0 makes the tree the first child of the layout, ahead of the delete bar.
			containerView.addView(mAlbumTreeView.getView(),0);
		}
		if (this.getArguments() != null) {
			// The key must match the exact string the caller puts into the arguments.
			mGoingId = this.getArguments().getString("album_gong_id");
			AbLogUtil.e(getActivity(), "mGoingId="+mGoingId);
			if(AbStrUtil.isEmpty(mGoingId)){
				AbToastUtil.showToast(getActivity(), "出发id为空!");
			}else{
				// Results come back asynchronously through onDataSuccess or onDataFail.
				mAlbumDataLoader.startLoad(mGoingId);
			}
		}
		return containerView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here so it already exists when onCreateView starts the load.
		mAlbumDataLoader = new AlbumDataLoader(getActivity(), this);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		UploadManager.getInstance(mContext).unBindUploadService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.cancel();
	}

	/**
	 * Stops the loader and any delete tasks, shuts down the HTTP client and cancels every holder;
	 * the loader and queue fields are nulled so a repeated call skips them.
	 */
	public void cancel(){
		if(mAlbumDataLoader != null){
			mAlbumDataLoader.cancel();
			mAlbumDataLoader = null;
		}
		if(mDelQueue != null){
			mDelQueue.cancel(true);
			mDelQueue = null;
		}
		AbHttpUtil.getInstance(mContext).shutdownHttpClient();
		cancelTreeView();
	}
	
	/**
	 * Cancels both holders of every day node, then drops the tree references; callers that check
	 * mAlbumRootNode for null then do nothing.
	 */
	public void  cancelTreeView(){
		if(mAlbumRootNode != null){
			for(int i = 0; i < mAlbumRootNode.size();i++){
				List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
				for(int j = 0; j < dayChilid.size(); j++){
					AlbumDayHolder albumDayHolder = (AlbumDayHolder)dayChilid.get(j).getViewHolder();
					// The grid holder is always the day node's first child, as genDayNode builds
					// it.
					GridViewHolder gridViewHolder = (GridViewHolder)dayChilid.get(j).getChildren().get(0).getViewHolder();
					gridViewHolder.cancel();
					albumDayHolder.cancel();
				}
			}
		}
		mAlbumRootNode = null;
		mAlbumTreeView = null;
	}
	@Override
	public void onDataStart() {

	}

	@Override
	public void onDataSuccess(Object data) {
		// The data is expected to be a DaysResponseObject.
		genDayNode(data);
	}

	@Override
	public void onDataFail(Object data) {
		AbToastUtil.showToast(mContext, R.string.album_load_fail);
	}

	/**
	 * For days [d1, d2] this builds root→d1→grid(d1 pics) and root→d2→grid(d2 pics), expanding
	 * each day so its grid shows at once; every grid shares mGridViewDeleteListener so delete mode
	 * spans all days.
	 */
	private void genDayNode(Object data) {
		DaysResponseObject responseDays = (DaysResponseObject) data;
		List<DayObject> days = responseDays.getDays();
		for (int i = 0; i < days.size(); i++) {
			DayObject dayObj = days.get(i);
			AlbumDayHolder albumDayHolder = new AlbumDayHolder(getActivity() ,mGoingId);
			TreeNode dayTreeNode = new TreeNode(dayObj)
					.setViewHolder(albumDayHolder);
			GridViewHolder gridViewHolder = new GridViewHolder(getActivity(),mGridViewDeleteListener);
			gridViewHolder.setGridViewOnclickListener(this);
			TreeNode photoTreeNode = new TreeNode(dayObj.getPics())
					.setViewHolder(gridViewHolder);
			mAlbumTreeView.addNode(mAlbumRootNode, dayTreeNode);
			mAlbumTreeView.addNode(dayTreeNode, photoTreeNode);
			mAlbumTreeView.expandNode(dayTreeNode);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent mIntent) {
		Activity mActivity = getActivity();
		// Request codes: gallery pick, camera list, return from the pager. The pick
		// and pager requests are started through the parent fragment.
		if (resultCode == mActivity.RESULT_OK) {
			Uri uri = null;
			String currentPhotoPath = null;
			GridViewHolder gridViewHolder = null;
			switch (requestCode) {
			case AbConstant.PHOTO_PICKED_REQUEST_CODE:
				uri = mIntent.getData();
				currentPhotoPath = getPhotoPath(uri);
				AbLogUtil.e(getActivity(),"currentPhotoPath=============="+currentPhotoPath+"==============madexiang");
				// Nulling the holder afterwards means a later pick result without a new
				// onAddPhotoClick adds nothing.
				if(!AbStrUtil.isEmpty(currentPhotoPath) &&mAddPhotoGridViewHolder!=null ){
					mAddPhotoGridViewHolder.addDataToGridView(currentPhotoPath);
					mAddPhotoGridViewHolder = null;
				}
				break;
			case AbConstant.CAMERA_PICKED_REQUEST_CODE:
				if(mAlbumRootNode != null){
					// An absent or empty "cameraList" ends handling with no grid touched.
					List<BasePhotoObject> photoList = mIntent.getParcelableArrayListExtra("cameraList");
					if(photoList == null || photoList.size() == 0){
						return;
					}
					// The break only leaves the inner loop, so gridViewHolder ends as the grid
					// whose day id equals the current day id, the first grid when no current day
					// id is set, or the last grid when none matches.
					for(int i = 0;i<mAlbumRootNode.size();i++){
						List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
						for(int j = 0; j < dayChilid.size(); j++){
							gridViewHolder = (GridViewHolder)dayChilid.get(j).getChildren().get(0).getViewHolder();
							if(AbStrUtil.isEmpty(GoAlbumInputDataManager.getInstance().getCurr_dayid()) ||  gridViewHolder.getDayId().equals(GoAlbumInputDataManager.getInstance().getCurr_dayid())){
								break;
							}
						}
					}
					if(gridViewHolder != null && photoList.size() > 0){
						gridViewHolder.addDataToGridViewFromCamera();
					}
				}
			break;
			case AbConstant.VIEWPAGER_REQUEST_CODE:
				// Same search as the camera case, matched on the returned curDayId; with no match
				// the last grid is refreshed.
				String curDayId = mIntent.getStringExtra("curDayId");
				for(int i = 0;i<mAlbumRootNode.size();i++){
					List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
					for(int j = 0; j < dayChilid.size(); j++){
						gridViewHolder = (GridViewHolder)dayChilid.get(j).getChildren().get(0).getViewHolder();
						if(gridViewHolder.getDayId().equals(curDayId)){
							break;
						}
					}
				}
				if(gridViewHolder != null){
					gridViewHolder.refreshData();
				}
			break;
			
			}
		}
	}

	public String getPhotoPath(Uri uri) {
		String strPath = null;
		if (uri != null) {
			String uriStr = uri.toString();
			if (uriStr.startsWith("file:///")) {
				strPath = uriStr.substring("file://".length());
			} else {
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = getActivity().getContentResolver().query(uri,
						projection, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int column_index = cursor
								.getColumnIndex(MediaStore.Images.Media.DATA);
						if (column_index >= 0) {
							strPath = cursor.getString(column_index);
						}
					}
					cursor.close();
				}
			}
		}
		return strPath;
	}

	public void setAddPhotoGridViewHolder(GridViewHolder gridViewHolder){
		mAddPhotoGridViewHolder = gridViewHolder;
	}
	public void showDelConfirmCancelView(boolean isShow){
		// Uses the same window id that the delete listener passes to show, so hiding and reshowing
		// pair up.
		StandOutWindow.hide(getActivity(), FloatWindow.class, 3548);
		mDelConfirmCancelView.setVisibility((isShow? View.VISIBLE: View.GONE));
	}
	@Override
	public void onClick(View v) {
		if(v == mDelConfirmButton){
			mGridViewDeleteListener.onDelConfirmed();
		}else if(v == mDelCancelButton){
			mGridViewDeleteListener.onDelCancel();
		}
	}
	/**
	 * Not a Fragment callback; returns true when back only cancels delete mode, and false
	 * otherwise so the back key is handled elsewhere.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
        //屏蔽返回键
		if (keyCode == KeyEvent.KEYCODE_BACK && (mDelConfirmCancelView != null && mDelConfirmCancelView.getVisibility() == View.VISIBLE)) {
			mGridViewDeleteListener.onDelCancel();
			result = true;
        }
        return result;
	}
	public static String  getGoingId(){
		return mGoingId;
	}
	public void setOnFloatWinListener(StandOutWindow.OnFloatWinListener onFloatWinListener){
		mOnFloatWinListener = onFloatWinListener;
	}
	/**
	 * Reports false when the bar view does not exist yet.
	 */
	public boolean isDelMode(){
		boolean isDelMode = false;
		if(mDelConfirmCancelView != null){
			if(mDelConfirmCancelView.getVisibility() == View.VISIBLE){
				isDelMode = true;
			}else{
				isDelMode = false;
			}
		}
		return isDelMode;
	}
	/**
	 * Shared by every grid and by each DelTaskListener; it walks all grids because delete mode
	 * applies to every day at once.
	 */
	private AlbumDeleteListener mGridViewDeleteListener = new AlbumDeleteListener() {
		@Override
		public void onDelDropDrown() {
			// Puts every grid into its delete view, then shows the bar and hides the floating
			// window.
			for(int i = 0;i<mAlbumRootNode.size();i++){
				List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
				for(int j = 0; j < dayChilid.size(); j++){
					GridViewHolder gridViewHolder = (GridViewHolder)dayChilid.get(j).getChildren().get(0).getViewHolder();
					gridViewHolder.showDelView(true);
				}
			}
			showDelConfirmCancelView(true);
			StandOutWindow.hide(mContext, FloatWindow.class, 3548);
		}

		@Override
		public void onDelConfirmed() {
			// Each grid appends its selected photos to this one list, which a single
			// DelTaskListener then processes on the queue.
			List<DelTaskListener.DelPhotoInfo>	delConfirmInfos = new ArrayList<DelTaskListener.DelPhotoInfo>();
			List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
			for(int j = 0; j < dayChilid.size(); j++){
				GridViewHolder gridViewHolder = (GridViewHolder)dayChilid.get(j).getChildren().get(0).getViewHolder();
				gridViewHolder.delConfirmed(delConfirmInfos);
			}
			if(mDelQueue == null){
				mDelQueue = AbTaskQueue.newInstance();
			}
			AbTaskItem delTask = new AbTaskItem();
			DelTaskListener delTaskListener = new DelTaskListener(mContext ,delConfirmInfos);
			// Gives the task this listener so its success or failure can reach onDelSuccess or
			// onDelFail.
			delTaskListener.setAlbumDeleteListener(this);
			delTask.setListener(delTaskListener);
			mDelQueue.execute(delTask);
			// The bar closes at once, before the queued task has finished.
			showDelConfirmCancelView(false);
			StandOutWindow.show(mContext, FloatWindow.class, 3548, mOnFloatWinListener);
		}

		@Override
		public void onDelCancel() {
			for(int i = 0;i<mAlbumRootNode.size();i++){
				List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
				for(int j = 0; j < dayChilid.size(); j++){
					GridViewHolder gridViewHolder = (GridViewHolder)dayChilid.get(j).getChildren().get(0).getViewHolder();
					gridViewHolder.delCancel();
				}
			}
			showDelConfirmCancelView(false);
			StandOutWindow.show(mContext, FloatWindow.class, 3548, mOnFloatWinListener);
		}

		@Override
		public void onDelSuccess(List<DelTaskListener.DelPhotoInfo> delInfos) {
			// Clears the batch list first, then each grid's own pending delete records.
			delInfos.clear();
			for(int i = 0;i<mAlbumRootNode.size();i++){
				List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
				for(int j = 0; j < dayChilid.size(); j++){
					GridViewHolder gridViewHolder = (GridViewHolder)dayChilid.get(j).getChildren().get(0).getViewHolder();
					gridViewHolder.clearDelInfos();
				}
			}
			AbToastUtil.showToast(mContext, R.string.album_photo_del_succ);
		}

		@Override
		public void onDelFail(List<DelTaskListener.DelPhotoInfo> delInfos) {
			// On failure the grids are restored through onDelCancel, which also brings back the
			// floating window.
			delInfos.clear();
			onDelCancel();
			AbToastUtil.showToast(mContext,R.string.album_photo_del_fail);
		}
	};

	@Override
	public void onAddPhotoClick(GridViewHolder gridViewHolder) {
		MobclickAgent.onEvent(getActivity(), "CongShouJiXiangCeXinZen");
		try{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			// Remembered before launching so the gallery result knows which grid receives the photo.
			setAddPhotoGridViewHolder(gridViewHolder);
			getParentFragment().startActivityForResult(intent, AbConstant.PHOTO_PICKED_REQUEST_CODE);
		}catch(ActivityNotFoundException e){
			AbToastUtil.showToast(getActivity(), "no photo founded!");
		}
	}

	@Override
	public void onGridViewClick(DayObject dayObject, int position) {
		MobclickAgent.onEvent(getActivity(), "ShangChuanDaoYouJi");
		Intent intent = new Intent(mContext ,AlbumViewPagerActivity.class);
		intent.putExtra("curDayId", dayObject.getDayId());
		// The pager gets the grid position minus one, so tapping grid position 3 opens pager index
		// 2.
		intent.putExtra("curPosition", position - 1);
		intent.putExtra("daytTitle", dayObject.getDayTitle());
		intent.putExtra("dayDate", dayObject.getDayDate());
		getParentFragment().startActivityForResult(intent, AbConstant.VIEWPAGER_REQUEST_CODE);
	}
}
