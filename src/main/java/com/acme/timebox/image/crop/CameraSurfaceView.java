/*
 * Adds one action to the camera preview. takePhoto captures a picture and writes the JPEG bytes on
 * a background thread to a new file in PlanPicManager's camera folder, under the name
 * PlanPicManager supplies. It then reports the file on the main thread to the registered listener.
 * The listener is only read once the save ends, so it can be set or changed while a save is still
 * running.
 */
package com.acme.timebox.image.crop;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;

import com.acme.timebox.ab.camera.CameraView;
import com.acme.timebox.db.PlanPicManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview of CameraActivity (the same preview as the album camera). takePhoto() saves the
 * JPEG into the camera folder and calls back with an Intent whose data is the file's Uri and whose
 * "file" extra is its path.
 */
public class CameraSurfaceView extends CameraView {

	private static final String TAG = "CameraSurfaceView";

	private CameraSurfaceViewListener mListener;

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(CameraSurfaceViewListener listener) {
		mListener = listener;
	}

	public void takePhoto() {
		takePicture(new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// The file write runs off the callback's thread, and the JPEG bytes are passed in
				// as the task's single parameter.
				new AsyncTask<byte[], Void, File>() {
					@Override
					protected File doInBackground(byte[]... params) {
						File file = new File(PlanPicManager.getInstance().getCameraPath(),
								PlanPicManager.getInstance().newFileName());
						FileOutputStream out = null;
						try {
							out = new FileOutputStream(file);
							out.write(params[0]);
							out.close();
							return file;
						} catch (IOException e) {
							Log.e(TAG, "save photo failed", e);
							// A failed write returns null, and onPostExecute takes that as "no
							// photo".
							return null;
						} finally {
							if (out != null) {
								try {
									out.close();
								} catch (IOException ignored) {
								}
							}
						}
					}

					@Override
					protected void onPostExecute(File file) {
						// This runs on the main thread; nothing is reported if saving failed or no
						// listener is set.
						if (file != null && mListener != null) {
							Intent intent = new Intent();
							intent.setData(Uri.fromFile(file));
							intent.putExtra("file", file.getPath());
							mListener.onFinishTakePhoto(intent);
						}
					}
				}.execute(data);
			}
		}, null);
	}

	/**
	 * Receives the Intent described for takePhoto, once for each photo that is saved.
	 */
	public interface CameraSurfaceViewListener {
		void onFinishTakePhoto(Intent intent);
	}
}
