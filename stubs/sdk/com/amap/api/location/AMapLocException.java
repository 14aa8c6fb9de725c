// Stand-in for the AMap location SDK's error of a fix, which no registry serves (see LocationManagerProxy).
// Error code 0 means the fix is good.
package com.amap.api.location;

public class AMapLocException {

	private final int mErrorCode;

	public AMapLocException(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
