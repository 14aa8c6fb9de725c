/*
 * Each method builds a new point from the given one's latitude and longitude; a null argument
 * throws NullPointerException.
 */
package com.acme.timebox.utils;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * 地图坐标转换：地图的LatLng与搜索的LatLonPoint互转。
 */
public class AMapUtil {

	public static LatLng convertToLatLng(LatLonPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}

	public static LatLonPoint convertToLatLonPoint(LatLng latlng) {
		return new LatLonPoint(latlng.latitude, latlng.longitude);
	}
}
