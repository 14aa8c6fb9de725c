// Stand-in for the AMap search SDK's place (com.amap.api.services.core.PoiItem), which no registry serves.
// Title is the place name, snippet its street address, ad name its district (or a full address the app sets).
package com.amap.api.services.core;

public class PoiItem {

	private final String mPoiId;

	private final LatLonPoint mPoint;

	private final String mTitle;

	private final String mSnippet;

	private String mAdName;

	private String mCityName;

	private String mProvinceName;

	private String mTel;

	private String mWebsite;

	/** Distance in metres from the centre of a search around a point; -1 for a keyword search. */
	private int mDistance = -1;

	public PoiItem(String poiId, LatLonPoint point, String title, String snippet) {
		mPoiId = poiId;
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public String getAdName() {
		return mAdName;
	}

	public void setAdName(String adName) {
		mAdName = adName;
	}

	public String getCityName() {
		return mCityName;
	}

	public void setCityName(String cityName) {
		mCityName = cityName;
	}

	public String getProvinceName() {
		return mProvinceName;
	}

	public void setProvinceName(String provinceName) {
		mProvinceName = provinceName;
	}

	public String getTel() {
		return mTel;
	}

	public void setTel(String tel) {
		mTel = tel;
	}

	public String getWebsite() {
		return mWebsite;
	}

	public void setWebsite(String website) {
		mWebsite = website;
	}

	public int getDistance() {
		return mDistance;
	}
}
