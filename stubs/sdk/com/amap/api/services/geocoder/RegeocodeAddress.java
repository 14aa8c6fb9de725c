// Stand-in for the AMap search SDK's reverse geocoded address (com.amap.api.services.geocoder.RegeocodeAddress),
// which no registry serves.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

	private final String mFormatAddress;

	private final String mProvince;

	private final String mCity;

	RegeocodeAddress(String formatAddress, String province, String city) {
		mFormatAddress = formatAddress;
		mProvince = province;
		mCity = city;
	}

	public String getFormatAddress() {
		return mFormatAddress;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}
}
