/*
 * Builds the album tree row for one day, showing its title, date and an upload button. A click
 * first asks the node's grid child to register its view receivers, then, if the photo database
 * reports photos still to upload for the day, binds the upload service and starts the file id
 * step. The upload listener is created on the first click and reused afterwards. needUploadCount
 * and the click handler rely on createNodeView having stored the day object and node.
 */
package com.acme.timebox.ab.treeview.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.dataloader.UploadManager;
import com.acme.timebox.ab.dataloader.UploadTaskListener;
import com.acme.timebox.ab.db.dao.PhotoDBDao;
import com.acme.timebox.treeview.TreeNode;
import com.acme.timebox.ab.util.AbLogUtil;

import java.util.List;

public class AlbumDayHolder extends TreeNode.BaseNodeViewHolder<DayObject>{

	private TreeNode mNode;
	private DayObject mDayObject = null;
	private String mGoingId = null;
	TextView mUploadBtn = null;
	UploadTaskListener mUploadTaskListener = null;

	public AlbumDayHolder(Context context, String goingId) {
		super(context);
		mGoingId = goingId;
	}

	public DayObject getDayObject() {
		return mDayObject;

	}

	@Override
	public View createNodeView(TreeNode node, DayObject day) {
		AbLogUtil.e(context, "PhotoTimelineHolder");
		mDayObject = day;
		mNode = node;
		final View dayView = LayoutInflater.from(context).inflate(R.layout.day_tree_node, null, false);
		TextView dayTitleTextView = (TextView) dayView.findViewById(R.id.day_title);
		dayTitleTextView.setText(day.getDayTitle());
		TextView dayDateTextView = (TextView) dayView.findViewById(R.id.day_date);
		dayDateTextView.setText(day.getDayDate());
		mUploadBtn = (TextView) dayView.findViewById(R.id.upload_btn);
		mUploadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<TreeNode> childNode = mNode.getChildren();
				// Only a node with exactly one child is taken to hold the GridViewHolder; with
				// zero or several children this step is skipped.
				if (childNode.size() == 1) {
					TreeNode gridViewNode = childNode.get(0);
					GridViewHolder childViewHolder = (GridViewHolder) gridViewNode.getViewHolder();
					childViewHolder.addViewReceivers();
				}
				// Created lazily once and kept, so repeated clicks on this row reuse the same
				// listener for this day.
				if (mUploadTaskListener == null) {
					mUploadTaskListener = new UploadTaskListener(context, mDayObject, false);
				}
				// When nothing is pending the upload service is neither bound nor started.
				if (needUploadCount() != 0) {
					UploadManager.getInstance(context).bindUploadService();
					UploadManager.getInstance(context).startGetFileId(mUploadTaskListener);
				}
			}
		});
		return dayView;
	}

	@Override
	public void toggle(boolean active) {

	}
	
	/**
	 * Clears the day's pictures and schedules; does nothing when no view has been created yet.
	 */
	public void cancel() {
		if (mDayObject != null) {
			mDayObject.ClearPicsAndSchedules();
		}
	}

	
	public int needUploadCount() {
		PhotoDBDao photoDBDao = new PhotoDBDao(context);
		photoDBDao.startReadableDatabase();
		// Counts rows for this day whose upload flag is 0 and whose local path is non-empty; the
		// database is opened read-only and closed before returning.
		int uploadCount = photoDBDao.queryCount("day_id=? and upload_comppleted=? and local_path!=?", new String[] {
				mDayObject.getDayId(), String.valueOf(0), "" });
		photoDBDao.closeDatabase();
		return uploadCount;
	}
	
	public enum UploadState {PRE_UPLOAD,UPLOADING,UPLOADED};
}
