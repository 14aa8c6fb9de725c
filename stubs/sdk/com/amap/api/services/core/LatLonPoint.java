// Stand-in for the AMap search SDK's coordinate (com.amap.api.services.core.LatLonPoint), which no registry
// serves. Latitude and longitude in degrees, in the map's (AMap) coordinates.
package com.amap.api.services.core;

public class LatLonPoint {

	private final double mLatitude;

	private final double mLongitude;

	public LatLonPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
