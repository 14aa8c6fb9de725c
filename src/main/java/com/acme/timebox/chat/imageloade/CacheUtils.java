/*
 * Builds an ImageCache for a named image directory and resolves where that directory lives. It
 * uses external storage under the package name when the card is mounted, and the app's data
 * directory otherwise. The cache is configured with a 0.25 memory-size fraction and PNG
 * compression.
 */
package com.acme.timebox.chat.imageloade;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

public class CacheUtils {

	public static ImageCache getImageCache(Context context, String imagePath) {
		final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(new File(getImagePath(context, imagePath)));
		cacheParams.setMemCacheSizePercent(context, 0.25f);
		cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
		ImageCache imageCache = new ImageCache(cacheParams);
		return imageCache;
	}

	public static String getImagePath(Context context, String imagePath) {
		File path = null;
		// For example, imagePath "img" resolves to <external>/<package>/img when storage is
		// mounted, and to /data/data/<package>/img otherwise.
		if (isSDCardExist()) {
			path = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/"
					+ imagePath);
		} else {
			path = new File(getDataPath(context) + "/" + imagePath);
		}
		return path.getPath();
	}

	public static boolean isSDCardExist() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static String getDataPath(Context context) {
		return "/data/data/" + context.getPackageName();
	}
}
