/*
 * Image helpers: one decodes a drawable resource into a BitmapDrawable, and one reads a photo's
 * EXIF DateTime and returns it with dashes in the date part.
 */
package com.acme.timebox.ab.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 图片工具类.
 */
public class AbImageUtil {

	/**
	 * 从资源中获取图片.
	 *
	 * @param context the context
	 * @param resId 图片资源id
	 * @return the drawable
	 */
	public static Drawable getBitmapDrawable(Context context, int resId) {
		// Passing the resources sets the drawable's target density from the display, so it is
		// sized for the screen.
		return new BitmapDrawable(context.getResources(),
				BitmapFactory.decodeResource(context.getResources(), resId));
	}

	/**
	 * 获取图片的拍摄时间(EXIF DateTime), 格式 yyyy-MM-dd HH:mm:ss.
	 *
	 * @param path 图片路径
	 * @return 拍摄时间, 图片没有拍摄时间时为""
	 */
	public static String getImageTime(String path) {
		try {
			String exifTime = new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME);
			if (AbStrUtil.isEmpty(exifTime)) {
				return "";
			}
			// EXIF writes the date with colons; the value is parsed with that pattern and
			// re-formatted with dashes. Locale.US keeps parsing and formatting independent of the
			// device locale.
			SimpleDateFormat exifFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			return timeFormat.format(exifFormat.parse(exifTime));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
}
