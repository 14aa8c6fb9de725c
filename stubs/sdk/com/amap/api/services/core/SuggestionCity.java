// Stand-in for the AMap search SDK's suggested city (com.amap.api.services.core.SuggestionCity), which no
// registry serves: a city where a keyword search limited to another city would have found places.
package com.amap.api.services.core;

public class SuggestionCity {

	private final String mCityName;

	public SuggestionCity(String cityName) {
		mCityName = cityName;
	}

	public String getCityName() {
		return mCityName;
	}
}
