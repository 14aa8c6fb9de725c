package com.acme.timebox.ab.floatview;

import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

import com.acme.timebox.R;
import com.acme.timebox.ab.camera.CameraActivity;
import com.acme.timebox.ab.view.GoAlbumFragment;

/**
 * The floating camera button of a trip. A tap goes to the listener given to show (GoActivity opens
 * the camera for a result, so the album shows the new photos); without one it opens the camera for
 * the trip of the album page.
 */
public class FloatWindow extends StandOutWindow {

	@Override
	protected View createWindowView(int id) {
		ImageView button = new ImageView(this);
		button.setImageResource(R.drawable.view_float_camera);
		return button;
	}

	@Override
	protected void onWindowClick(int id) {
		if (getListener(id) != null) {
			super.onWindowClick(id);
		} else {
			Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra("album_gong_id", GoAlbumFragment.getGoingId());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
