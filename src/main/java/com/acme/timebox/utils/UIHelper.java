/*
 * Shows two kinds of modal dialog: a one-button message box and an indeterminate progress dialog.
 */
package com.acme.timebox.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class UIHelper {

	/** 提示对话框, 只有一个确定按钮 */
	public static void TipDialogShow(Context context, String title, String message) {
		// A null button listener just dismisses the dialog when OK is tapped.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * 显示等待对话框; 有cancelListener时可按返回键取消.
	 * 
	 * @return 已显示的对话框, 由调用者关闭
	 */
	public static ProgressDialog waitDialogShow(Context context, String title, String message,
			DialogInterface.OnCancelListener cancelListener) {
		// Indeterminate, so it shows a spinner rather than a progress value.
		return ProgressDialog.show(context, title, message, true, cancelListener != null, cancelListener);
	}
}
