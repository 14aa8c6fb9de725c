/*
 * Shows a wait dialog with the given message while a request runs. It dismisses the dialog on
 * whichever end callback fires, after the parent's toast handling has run.
 */
package com.acme.timebox.net.http;

import android.app.Activity;
import android.app.ProgressDialog;

import com.acme.timebox.utils.UIHelper;

public class WaitHttpCallBack extends SimpleHttpCallback{

	private String message;
	private final Activity mActivity;
	private ProgressDialog dialog;

	public WaitHttpCallBack(Activity activity,String msg) {
		mActivity = activity;
		message = msg;
	}

	@Override
	public void onStart() {
		dialog = UIHelper.waitDialogShow(mActivity, "", message, null);
	}
	
	@Override
	public void onError(HttpResponse response) {
		super.onError(response);
		closeDialog();
	}

	@Override
	public void onFailer(String failerMsg) {
		super.onFailer(failerMsg);
		closeDialog();
	}

	@Override
	public void onSuccess(String result) {
		super.onSuccess(result);
		closeDialog();
	}

	/**
	 * Guards against a dialog that was never created because onStart did not run, and against one
	 * that is already closed.
	 */
	private void closeDialog() {
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}

}
