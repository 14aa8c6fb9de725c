// Stand-in for the AMap search SDK's reverse geocode query (com.amap.api.services.geocoder.RegeocodeQuery),
// which no registry serves: a point and the radius in metres within which a place counts as the point's
// address. The point is in the map's coordinates (GeocodeSearch.AMAP, the only system the app passes).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	private final LatLonPoint mPoint;

	private final float mRadius;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		mPoint = point;
		mRadius = radius;
	}

	public LatLonPoint getPoint() {
		return mPoint;
	}

	float getRadius() {
		return mRadius;
	}
}
