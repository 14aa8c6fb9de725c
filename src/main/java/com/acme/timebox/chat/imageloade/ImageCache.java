/*
 * Keeps decoded pictures by key at two levels: an LRU memory cache whose limit is counted in
 * kilobytes, and one compressed file per key, named by the key's MD5 in hex. addBitmapToCache
 * fills both levels. A caller checks getBitmapFromMemCache first and then getBitmapFromDiskCache,
 * which decodes the file again and does not put the result back in memory. ImageCacheParams must
 * be filled in before the constructor runs, because the memory limit is read only then.
 */
package com.acme.timebox.chat.imageloade;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two-level cache of decoded pictures: a memory cache of a share of the app's memory, and a
 * folder where each picture is kept compressed under the MD5 of its key.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	public static class ImageCacheParams {
		public File diskCacheDir;
		/**
		 * Counted in kilobytes, the same unit sizeOf returns, so the default holds about 5 MB of
		 * pixels.
		 */
		public int memCacheSize = 5 * 1024; // KB
		public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
		public int compressQuality = 70;

		public ImageCacheParams(File diskCacheDir) {
			this.diskCacheDir = diskCacheDir;
		}

		/**
		 * percent (0.05 to 0.8) of the memory the system gives the app: 0.25 of 64MB is 16MB.
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// getMemoryClass is in megabytes, so multiplying by 1024 gives kilobytes.
			memCacheSize = Math.round(percent * memoryClass * 1024);
		}
	}

	private final ImageCacheParams mParams;
	private final LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(ImageCacheParams params) {
		mParams = params;
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Kilobytes of pixel data. A 100x100 ARGB_8888 bitmap has 400 bytes a row, 40000
				// bytes in all, and counts as 39. A bitmap under 1024 bytes counts as 0.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
		File file = new File(mParams.diskCacheDir, hashKey(key));
		// A file that already exists is never written again, and the folder is created on the
		// first write.
		if (!file.exists() && (mParams.diskCacheDir.isDirectory() || mParams.diskCacheDir.mkdirs())) {
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(mParams.compressFormat, mParams.compressQuality, out);
				out.close();
			} catch (IOException e) {
				Log.e(TAG, "addBitmapToCache: " + e);
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		File file = new File(mParams.diskCacheDir, hashKey(key));
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	private static String hashKey(String key) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes())) {
				// Masking with 0xff turns a negative byte such as -1 into ff, so each byte gives
				// exactly two hex digits and the name is 32 characters long.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
