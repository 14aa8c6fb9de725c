/*
 * Keeps one static, mutable Location shared by the whole process.
 */
package com.acme.timebox.sql.util;

import android.location.Location;
import android.location.LocationManager;

public class MapUtil {
	/** 最近一次的位置, 从不为null */
	public static Location loc = new Location(LocationManager.GPS_PROVIDER);
}
