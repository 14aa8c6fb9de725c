// Stand-in for the AMap search SDK's reverse geocode result (com.amap.api.services.geocoder.RegeocodeResult),
// which no registry serves: the query and the address found for its point.
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private final RegeocodeQuery mQuery;

	private final RegeocodeAddress mAddress;

	RegeocodeResult(RegeocodeQuery query, RegeocodeAddress address) {
		mQuery = query;
		mAddress = address;
	}

	public RegeocodeQuery getRegeocodeQuery() {
		return mQuery;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return mAddress;
	}
}
