// Stand-in for the AMap location SDK's fix (com.amap.api.location.AMapLocation), which no registry serves.
// A fix is an android.location.Location; the fixes come from Android's LocationManager (see
// LocationManagerProxy), so each carries error code 0.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private final AMapLocException mException = new AMapLocException(0);

	public AMapLocation(Location location) {
		super(location);
	}

	public AMapLocException getAMapException() {
		return mException;
	}
}
