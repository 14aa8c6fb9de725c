package com.acme.timebox.ab.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 应用工具类.
 */
public class AbAppUtil {

	/**
	 * 获取屏幕尺寸与密度.
	 *
	 * @param context the context
	 * @return the display metrics of the context's resources
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
