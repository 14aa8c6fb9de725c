/*
 * Wraps the AMap location proxy in a lazily created singleton that passes location fixes on to
 * registered listeners. startGPS creates the proxy and subscribes this object. Each AMapLocation
 * callback with error code 0 goes to every listener in the order they were added. stopGPS
 * unsubscribes, destroys the proxy and allows a later restart; the platform Location callbacks are
 * empty, so only the AMapLocation overload reaches listeners.
 */
package com.acme.timebox;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import java.util.ArrayList;

// 定位管理 GPS
public class LocationManager implements AMapLocationListener {
	private static LocationManager instance;

	public interface LocationManagerListener {
		void onLocationChanged(AMapLocation loc);
	}

	private LocationManager() {
	}

	private LocationManagerProxy mLocationManagerProxy;

	private boolean mStartGps = false;

	// 监听
	private ArrayList<LocationManagerListener> mListener = new ArrayList<LocationManagerListener>();

	public void addListener(LocationManagerListener listener) {
		// Null is ignored, but a listener added twice is called twice for each fix.
		if (listener != null)
			mListener.add(listener);
	}

	public void removeListener(LocationManagerListener listener) {
		if (listener != null && mListener != null)
			mListener.remove(listener);
	}

	public void notifyListener(AMapLocation loc) {
		LocationManagerListener listener;
		for (int i = 0; i < mListener.size(); i++) {
			listener = mListener.get(i);
			listener.onLocationChanged(loc);
		}
	}

	/**
	 * 获取LocationManager单例对象
	 * */
	public static LocationManager getInstance() {
		if (instance == null) {
			instance = new LocationManager();
		}
		return instance;
	}

	public void startGPS() {
		// A second start while running does nothing; the guard relies on stopGPS clearing both
		// fields.
		if (mLocationManagerProxy != null || mStartGps)
			return;

		mStartGps = true;
		mLocationManagerProxy = LocationManagerProxy.getInstance(TimeBoxApplication.getInstance());
		// 返回最近5s 10m变化的位置
		mLocationManagerProxy.setGpsEnable(true);
		mLocationManagerProxy.requestLocationData("lbs", 5000, 10, this);
	}

	public void stopGPS() {
		if (mLocationManagerProxy != null && mStartGps) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
			mStartGps = false;
		}
		mLocationManagerProxy = null;
	}

	/**
	 * Returns null before startGPS has run and after stopGPS.
	 */
	public AMapLocation getLastAMapLocation() {
		AMapLocation loc = null;
		if (mLocationManagerProxy != null) {
			loc = mLocationManagerProxy.getLastKnownLocation("lbs");
		}

		return loc;
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation loc) {
		if (loc != null && loc.getAMapException().getErrorCode() == 0) {
			notifyListener(loc);
		}
	}
}
