package com.acme.timebox.chat.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

	/**
	 * Shows text in the middle of the screen; duration is Toast.LENGTH_SHORT or LENGTH_LONG.
	 */
	public static void createCenterNormalToast(Context context, String text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
