/*
 * Thin wrappers over android.util.Log at debug and error level; the tag comes from the context's
 * runtime class, so a subclass logs under its own simple name.
 */
package com.acme.timebox.ab.util;

import android.content.Context;
import android.util.Log;

/**
 * 日志工具类: 以Context的类名为tag.
 */
public class AbLogUtil {

	public static void d(Context context, String message) {
		Log.d(context.getClass().getSimpleName(), message);
	}

	public static void e(Context context, String message) {
		Log.e(context.getClass().getSimpleName(), message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
