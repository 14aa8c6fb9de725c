// Stand-in for the AMap location SDK's listener (com.amap.api.location.AMapLocationListener), which no
// registry serves. Like the SDK's, it is an android.location.LocationListener that also gets the fix as an
// AMapLocation.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
