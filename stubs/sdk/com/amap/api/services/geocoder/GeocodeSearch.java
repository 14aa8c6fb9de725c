// Stand-in for the AMap search SDK's geocoder (com.amap.api.services.geocoder.GeocodeSearch), which no
// registry serves. A reverse geocode is answered from the places in com.amap.api.services.core.Places, in
// place of the AMap server: the nearest place gives the province and city; its full address is the point's
// address when it lies within the query's radius, otherwise only its province, city and district are.
// Like the SDK it answers later, on the main thread, with code 0.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

public class GeocodeSearch {

	/** Points in the map's (AMap) coordinates, which the places use too. */
	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		final OnGeocodeSearchListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				RegeocodeResult result = new RegeocodeResult(query, regeocode(query));
				if (listener != null) {
					listener.onRegeocodeSearched(result, 0);
				}
			}
		});
	}

	private static RegeocodeAddress regeocode(RegeocodeQuery query) {
		LatLonPoint point = query.getPoint();
		Places.Place nearest = null;
		double best = Double.MAX_VALUE;
		for (Places.Place p : Places.ALL) {
			double d = Places.distance(point.getLatitude(), point.getLongitude(), p.lat, p.lng);
			if (d < best) {
				best = d;
				nearest = p;
			}
		}
		String address = best <= query.getRadius() ? nearest.formatAddress() : nearest.region();
		return new RegeocodeAddress(address, nearest.province, nearest.city);
	}
}
