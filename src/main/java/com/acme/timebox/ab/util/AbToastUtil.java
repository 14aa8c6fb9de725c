/*
 * Passes text or a string resource id, with the same context, to ToastUtil.show, adding nothing of
 * its own.
 */
package com.acme.timebox.ab.util;

import android.content.Context;

import com.acme.timebox.utils.ToastUtil;

/**
 * Toast工具类, 由 utils.ToastUtil 显示.
 */
public class AbToastUtil {

	public static void showToast(Context context, String text) {
		ToastUtil.show(context, text);
	}

	public static void showToast(Context context, int resId) {
		ToastUtil.show(context, resId);
	}
}
