package com.acme.timebox.chat.imageloade;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads the local picture files of chat messages into ImageViews, scaled to the fetcher's size,
 * off the main thread and through an ImageCache.
 */
public class ImageFetcher extends ImageResizer {

	private final int mImageSize;
	private final ImageCache mImageCache;

	public ImageFetcher(int imageSize, ImageCache imageCache) {
		mImageSize = imageSize;
		mImageCache = imageCache;
	}

	/**
	 * The view's tag holds the path it waits for, so a recycled view does not get a picture that
	 * was asked for its previous row.
	 */
	public void loadImage(final String path, final ImageView imageView) {
		imageView.setTag(path);
		Bitmap bitmap = path != null ? mImageCache.getBitmapFromMemCache(path) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(null);
		if (path == null) {
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = mImageCache.getBitmapFromDiskCache(path);
				if (bitmap == null) {
					bitmap = decodeSampledBitmapFromFile(path, mImageSize, mImageSize);
					if (bitmap != null) {
						mImageCache.addBitmapToCache(path, bitmap);
					}
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && path.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
