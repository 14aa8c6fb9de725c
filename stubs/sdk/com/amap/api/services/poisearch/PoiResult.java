// Stand-in for the AMap search SDK's search result (com.amap.api.services.poisearch.PoiResult), which no
// registry serves: one page of places found for a query, or, when none lie in the query's city, the cities
// where the keyword has places.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;
import java.util.List;

public class PoiResult {

	private final PoiSearch.Query mQuery;

	private final ArrayList<PoiItem> mPois;

	private final List<SuggestionCity> mSuggestionCities;

	PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois, List<SuggestionCity> suggestionCities) {
		mQuery = query;
		mPois = pois;
		mSuggestionCities = suggestionCities;
	}

	public PoiSearch.Query getQuery() {
		return mQuery;
	}

	public ArrayList<PoiItem> getPois() {
		return mPois;
	}

	public List<SuggestionCity> getSearchSuggestionCitys() {
		return mSuggestionCities;
	}
}
