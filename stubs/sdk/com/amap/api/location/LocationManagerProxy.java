// Stand-in for the AMap location SDK's entry point (com.amap.api.location.LocationManagerProxy), which no
// registry serves. It hands on to Android's LocationManager: every provider name the app asks for (such as
// "lbs") is served by LocationManager.GPS_PROVIDER, and each fix reaches the listener on the main thread as an
// AMapLocation. A run feeds fixes through Android's LocationManager (e.g. Robolectric's ShadowLocationManager).
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

	private final LocationManager mLocationManager;

	private final Map<AMapLocationListener, LocationListener> mListeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * The SDK mixes GPS into its network positioning when enabled. Here every fix comes from GPS,
	 * so GPS is always in use.
	 */
	public void setGpsEnable(boolean enable) {
	}

	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.onProviderEnabled(provider);
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.onProviderDisabled(provider);
			}
		};
		mListeners.put(listener, forward);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, forward,
				Looper.getMainLooper());
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = mListeners.remove(listener);
		if (forward != null) {
			mLocationManager.removeUpdates(forward);
		}
	}

	/**
	 * Returns the last GPS fix, or null when there is none.
	 */
	public AMapLocation getLastKnownLocation(String provider) {
		Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location == null ? null : new AMapLocation(location);
	}

	/**
	 * Stops every update this proxy still delivers.
	 */
	public void destroy() {
		for (LocationListener forward : mListeners.values()) {
			mLocationManager.removeUpdates(forward);
		}
		mListeners.clear();
	}
}
