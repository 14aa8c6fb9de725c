// Stand-in for the Umeng social SDK's share controller (com.umeng.socialize.controller.UMSocialService),
// which no registry serves. It has only what utils.ShareUtils uses: a share hands its text and link to
// Android's ACTION_SEND chooser, so the user shares through any app on the device.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class UMSocialService {

	private String mShareContent;

	private String mTargetUrl;

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setTargetUrl(String url) {
		mTargetUrl = url;
	}

	/**
	 * Opens the system chooser with the text, followed by the link on its own line.
	 */
	public void openShare(Context context) {
		StringBuilder text = new StringBuilder();
		if (!TextUtils.isEmpty(mShareContent)) {
			text.append(mShareContent);
		}
		if (!TextUtils.isEmpty(mTargetUrl)) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(mTargetUrl);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		Intent chooser = Intent.createChooser(send, "分享到");
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
