package com.acme.timebox.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.chat.imageloade.ImageResizer;
import com.acme.timebox.chat.service.MucManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prepares a picture for the chat: scales it down to at most MAX_SIZE pixels a side, stores it
 * as a JPEG in the cache folder and sends that file.
 */
public class BitmapUtil {
	private static final String TAG = "BitmapUtil";
	private static final int MAX_SIZE = 800;

	public interface OnSendCallBack {
		/**
		 * handler is the send handle (empty or null when sending failed), path the file sent.
		 */
		public void callBack(String handler, String path);
	}

	/**
	 * path is a file path or a content:// or file:// uri. The work runs on its own thread; the
	 * callback comes on the main thread. A picture that cannot be read is reported with a null
	 * handle.
	 */
	public static void decodeAndSendPic(final MucManager mucManager, final String path, final OnSendCallBack callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				Context context = TimeBoxApplication.getInstance();
				File out = new File(context.getCacheDir(), System.currentTimeMillis() + ".jpg");
				String handle = null;
				try {
					Bitmap bitmap = decode(context, path);
					if (bitmap != null) {
						FileOutputStream fos = new FileOutputStream(out);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						fos.close();
						bitmap.recycle();
						handle = mucManager.sendImage(out.getPath());
					}
				} catch (IOException e) {
					Log.e(TAG, "decodeAndSendPic: " + e);
				}
				final String sendHandle = handle;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callBack.callBack(sendHandle, out.getPath());
					}
				});
			}
		}.start();
	}

	private static Bitmap decode(Context context, String path) throws IOException {
		if (!path.contains("://")) {
			return ImageResizer.decodeSampledBitmapFromFile(path, MAX_SIZE, MAX_SIZE);
		}
		// A uri can only be read once per stream: once for the size, once for the pixels.
		Uri uri = Uri.parse(path);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		options.inSampleSize = ImageResizer.calculateInSampleSize(options, MAX_SIZE, MAX_SIZE);
		options.inJustDecodeBounds = false;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}
}
