// Stand-in for the Getui push SDK (com.igexin.sdk.PushManager), which no registry serves.
// It has the calls the app makes (getInstance, initialize, getClientid, stopService) and, in place of
// the push server, sendPayload: it hands a payload to the app's push receiver the way the SDK does, as a
// broadcast with the action "com.igexin.sdk.action.<appid>" (appid = the manifest meta-data PUSH_APPID)
// and the extras "action" = 10001 (GET_MSG_DATA) and "payload" (the bytes of the message).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

public class PushManager {

	/** Value of the "action" extra for a pass-through message. */
	public static final int GET_MSG_DATA = 10001;

	/** Name of the manifest meta-data holding the push app id. */
	public static final String APPID_META_DATA = "PUSH_APPID";

	private static final String PREFS = "getui_push";

	private static final String KEY_CLIENT_ID = "clientid";

	private static PushManager instance;

	private boolean mRunning = false;

	private PushManager() {
	}

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/**
	 * Starts receiving pushes. The first start on a device gives it a client id, which is kept
	 * for later runs.
	 */
	public void initialize(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp.getString(KEY_CLIENT_ID, null) == null) {
			String cid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY_CLIENT_ID, cid).commit();
		}
		mRunning = true;
	}

	/**
	 * Returns the device's client id, or null while push has never been started on this device.
	 */
	public String getClientid(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CLIENT_ID, null);
	}

	/**
	 * Stops receiving pushes until the next initialize. The client id stays.
	 */
	public void stopService(Context context) {
		mRunning = false;
	}

	/**
	 * Delivers a pass-through message to the app's push receiver. Returns false, delivering
	 * nothing, while push is not started.
	 */
	public boolean sendPayload(Context context, byte[] payload) {
		if (!mRunning) {
			return false;
		}
		Bundle extras = new Bundle();
		extras.putInt("action", GET_MSG_DATA);
		extras.putByteArray("payload", payload);
		Intent intent = new Intent("com.igexin.sdk.action." + getAppId(context));
		// Delivered to this app only; a receiver declared in the manifest gets it on every API level.
		intent.setPackage(context.getPackageName());
		intent.putExtras(extras);
		context.sendBroadcast(intent);
		return true;
	}

	private static String getAppId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData.getString(APPID_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
