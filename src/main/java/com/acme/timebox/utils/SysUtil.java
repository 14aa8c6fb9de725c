/*
 * Answers network and GPS questions from the system services on each call, keeping no state.
 */
package com.acme.timebox.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络与GPS状态
 */
public class SysUtil {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no default network, as in airplane mode; each check below then gives
		// false.
		return cm.getActiveNetworkInfo();
	}

	/** 是否有可用的网络连接 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** 是否通过WIFI连接 */
	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Both checks need a connected network, so a Wi-Fi link that is still connecting gives
		// false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** 是否通过移动网络连接 */
	public static boolean isMobileConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** GPS是否打开 */
	public static boolean isGpsEnable(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Reports only whether the GPS provider is switched on in settings, not whether a fix
		// exists.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
