package com.acme.timebox.utils;

import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.controller.UMSocialService;

/**
 * 分享：把分享文字和链接交给友盟分享控制器。
 */
public class ShareUtils {

	/**
	 * Prepares a share of the text and the link. The picture (a remote url, a local path or a
	 * drawable name such as "plan_defualt") is not shared: the share goes out as plain text.
	 */
	public static UMSocialService createInstance(Context context, String text, String url, String pic) {
		UMSocialService service = new UMSocialService();
		service.setShareContent(text);
		service.setTargetUrl(url);
		return service;
	}

	/**
	 * Callers pass null until the share data has arrived; nothing is shared then.
	 */
	public static void showShare(Context context, UMSocialService service) {
		if (service == null) {
			return;
		}
		service.openShare(context);
	}

	/**
	 * The share starts the system chooser without asking for a result and signs in to no
	 * platform, so no activity result has to be handed on.
	 */
	public static void onActivityResult(UMSocialService service, int requestCode, int resultCode, Intent data) {
	}
}
