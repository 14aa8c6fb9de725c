/*
 * Renders one day's photo list as a grid under a day node of the album tree and handles its
 * clicks, long clicks and delete mode. createNodeView reads the parent node's DayObject for the
 * day id and builds the grid and adapter that the other methods use, so it must run first.
 * Position 0 is the add-photo cell; other cells open a viewer through the host callback. New
 * photos are inserted into the photo database, and refreshData then reloads the day's list from it
 * and hands that list to the adapter.
 */
package com.acme.timebox.ab.treeview.holder;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.adapter.AlbumGridViewAdapter;
import com.acme.timebox.ab.dataloader.AlbumDeleteListener;
import com.acme.timebox.ab.dataloader.DelTaskListener;
import com.acme.timebox.ab.db.dao.PhotoDBDao;
import com.acme.timebox.treeview.TreeNode;
import com.acme.timebox.ab.util.AbFileUtil;
import com.acme.timebox.ab.util.AbImageUtil;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.ab.util.AbToastUtil;
import com.acme.timebox.ab.view.AlbumGridView;
import com.acme.timebox.ab.view.AlbumGridViewCell;
import com.acme.timebox.ab.view.GoAlbumFragment;

import java.util.List;

public class GridViewHolder extends TreeNode.BaseNodeViewHolder<List<BasePhotoObject>> {
	private String mDayId;
	private List<BasePhotoObject> mPics;
	private GoAlbumFragment mHostFragment;
	private AlbumGridViewAdapter mAlbumlGridViewAdapter = null;
	private DayObject mDayObject = null;
	private AlbumGridView mAlbumGridView = null;
	private AlbumDeleteListener mGridViewDeleteListener = null;
	private GridViewOnclickListener mGridViewOnclickListener = null;

	public GridViewHolder(Context context, AlbumDeleteListener listener) {
		super(context);
		mGridViewDeleteListener = listener;
	}

	public void setGridViewOnclickListener(GridViewOnclickListener listener) {
		mGridViewOnclickListener = listener;
	}

	public String getDayId() {
		return mDayId;
	}

	@Override
	public View createNodeView(TreeNode node, List<BasePhotoObject> value) {
		mPics = value;
		// The parent node's value must be a DayObject; the cast fails otherwise.
		mDayObject = (DayObject) node.getParent().getValue();
		mDayId = mDayObject.getDayId();
		mAlbumGridView = new AlbumGridView(context, value);
		mAlbumlGridViewAdapter = new AlbumGridViewAdapter(context, value);
		mAlbumGridView.setAdapter(mAlbumlGridViewAdapter);
		AlbumItemClickListener albumItemClickListener = new AlbumItemClickListener();
		mAlbumGridView.setOnItemClickListener(albumItemClickListener);
		AlbumItemLongClickListener albumItemLongClickListener = new AlbumItemLongClickListener();
		mAlbumGridView.setOnItemLongClickListener(albumItemLongClickListener);
		return mAlbumGridView;
	}

	@Override
	public void toggle(boolean active) {

	}

	private class AlbumItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 raises the add-photo callback; other positions open the photo only when
			// it has a local path or a getServerBrefUrl value.
			if (position == 0) {
				if (mGridViewOnclickListener != null) {
					mGridViewOnclickListener.onAddPhotoClick(GridViewHolder.this);
				}
			} else {
				// The position indexes mPics directly, so list order and grid positions must
				// match, including the add-photo entry at index 0.
				if (mPics.size() == 0) {
					return;
				}
				if (!AbStrUtil.isEmpty(mPics.get(position).getLocalPath())
						|| (!AbStrUtil.isEmpty(mPics.get(position).getServerBrefUrl()))) {
					// Receivers are registered before the host opens the viewer for this day and
					// position.
					addViewReceivers();
					if (mGridViewOnclickListener != null) {
						mGridViewOnclickListener.onGridViewClick(mDayObject, position);
					}
				}
			}
		}
	}

	public void refreshData() {
		PhotoDBDao photoDBDao = new PhotoDBDao(context);
		photoDBDao.startReadableDatabase();
		// Puts the add-photo row first (is_add_photo desc), then higher upload_comppleted values
		// before lower ones, then sorts by the date and the time of day of the time column, both
		// ascending.
		List<BasePhotoObject> pics = photoDBDao.queryList(null, "day_id=?", new String[] { mDayId }, null, null,
				"is_add_photo desc,upload_comppleted desc,date(time)" + " asc,time(time) asc", null);
		photoDBDao.closeDatabase();
		// The old list is emptied, then the field points to the freshly queried list, which is
		// passed to the adapter.
		if (mPics != null && mPics.size() > 0) {
			mPics.clear();
		}
		mPics = pics;
		mAlbumlGridViewAdapter.refreshData(mPics);

	}
	
	public void cancel() {
		if (mAlbumlGridViewAdapter != null) {
			mAlbumlGridViewAdapter.cancel();
		}
		mAlbumGridView = null;
	}

	public void clearDelInfos() {
		if (mAlbumlGridViewAdapter != null) {
			mAlbumlGridViewAdapter.clearDelInfos();
		}
	}

	/**
	 * Does nothing before createNodeView has built the adapter. A duplicate (same day id and local
	 * path already stored) shows a toast and inserts nothing; otherwise a row with file name and
	 * image time taken from the path is inserted. The database is closed on both branches, and
	 * refreshData opens its own connection.
	 */
	public void addDataToGridView(String url) {
		if (mAlbumlGridViewAdapter != null) {
			PhotoDBDao photoDBDao = new PhotoDBDao(context);
			photoDBDao.startWritableDatabase(false);
			int count = photoDBDao.queryCount("day_id=? and local_path=?", new String[] { mDayId, url });
			if (count == 0) {
				BasePhotoObject addedPhotoObject = new BasePhotoObject();
				addedPhotoObject.setDayId(mDayId);
				addedPhotoObject.setLocalPath(url);
				addedPhotoObject.setFileName(AbFileUtil.getFileName(url));
				addedPhotoObject.setTime(AbImageUtil.getImageTime(url));
				photoDBDao.insert(addedPhotoObject);
				photoDBDao.closeDatabase();
				refreshData();
			} else {
				photoDBDao.closeDatabase();
				AbToastUtil.showToast(context, "已经添加，不能重复添加");
			}

		}

	}

	/**
	 * The camera photo is expected to be in the database already, so only a reload is needed.
	 */
	public void addDataToGridViewFromCamera() {
		refreshData();
	}

	/**
	 * Needs the grid from createNodeView; cancel sets it to null.
	 */
	public void addViewReceivers() {
		mAlbumGridView.addViewReceivers();
	}

	private class AlbumItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			AbLogUtil.e(context, "long click!");
			// Any cell except the add-photo cell asks the delete listener to show its drop-down;
			// returning true consumes the press, so no ordinary click follows.
			if (position != 0) {
				mGridViewDeleteListener.onDelDropDrown();
			}
			return true;
		}
	}

	/**
	 * The adapter drops its pending delete state first, then the delete overlays are hidden and
	 * the grid is enabled again.
	 */
	public void delCancel() {
		mAlbumlGridViewAdapter.delCancel();
		showDelView(false);
	}

	/**
	 * The adapter applies the confirmed deletions first, then delete mode is left the same way as
	 * in delCancel.
	 */
	public void delConfirmed(List<DelTaskListener.DelPhotoInfo> delConfirmInfos) {
		mAlbumlGridViewAdapter.delConfirmed(delConfirmInfos);
		showDelView(false);
	}

	public void showDelView(boolean isVisible) {
		// Child 0 is skipped, in line with position 0 being the add-photo cell; only the grid's
		// currently attached children are updated, and the grid is disabled while delete views
		// show, which blocks item clicks.
		for (int i = 1; i < mAlbumGridView.getGridView().getChildCount(); i++) {
			AlbumGridViewCell longClickedView = (AlbumGridViewCell) mAlbumGridView.getGridView().getChildAt(i);
			longClickedView.updateDelView(isVisible);
		}
		mAlbumGridView.getGridView().setEnabled(!isVisible);
	}

	/**
	 * The host receives add-photo clicks together with this holder, so it can later call
	 * addDataToGridView, and photo clicks together with the day and grid position.
	 */
	public interface GridViewOnclickListener {
		void onAddPhotoClick(GridViewHolder holder);

		void onGridViewClick(DayObject dayObject, int position);
	}
}
