/*
 * Tracks one photo's upload progress for a single album grid cell. It registers itself for one
 * action in its constructor and, on each matching broadcast, either hides the cell's progress on
 * failure or shows the uploaded and total slice counts. It unregisters on failure or once uploaded
 * equals total.
 */
package com.acme.timebox.ab.dataloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.view.AlbumGridViewCell;

public class UploadProgressRecevier extends BroadcastReceiver {

	private Context mContext = null;
	private AlbumGridViewCell mReciveView = null;
	private String mReceiveAction = null;

	public UploadProgressRecevier(Context context, String receiveAction, View reciveView) {
		this.mContext = context;
		// The view must be an AlbumGridViewCell, or this cast throws.
		this.mReciveView = (AlbumGridViewCell) reciveView;
		this.mReceiveAction = receiveAction;

		// The receiver is registered as soon as it is built, so callers must not register it
		// again.
		registerReceiver();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		AbLogUtil.e(mContext, mReceiveAction);

		// 根据不同的action更新不同的view
		if (action.equals(mReceiveAction)) {

			if (intent.getBooleanExtra("upload_fail", false)) {
				
				mReciveView.updateProgressVisible(false);
				
				UnReceiver();
				
			} else {
				int uploadedSlices = intent.getIntExtra("uploaded_silces", 0);
				int totalSlices = intent.getIntExtra("total_slices", 0);

				AbLogUtil.e(mContext, "uploadedSlices=" + uploadedSlices);
				AbLogUtil.e(mContext, "totalSlices=" + totalSlices);

				mReciveView.updateProgress(uploadedSlices, totalSlices);

				// Completion is detected by equality, which works because the sender clamps the
				// uploaded count to the total.
				if (uploadedSlices == totalSlices) {
					UnReceiver();
				}
			}
		}
	}

	public void registerReceiver() {

		IntentFilter fiterFilter = new IntentFilter();
		fiterFilter.addAction(mReceiveAction);
		mContext.registerReceiver(this, fiterFilter);

	}

	public void UnReceiver() {

		// Android's unregisterReceiver throws if this receiver is no longer registered, so this
		// must run at most once per registration.
		mContext.unregisterReceiver(this);

	}
}
