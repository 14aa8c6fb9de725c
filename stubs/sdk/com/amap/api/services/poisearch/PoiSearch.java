// Stand-in for the AMap search SDK's place search (com.amap.api.services.poisearch.PoiSearch), which no
// registry serves. It searches the places in com.amap.api.services.core.Places in place of the AMap server:
// a place matches when the keyword is in its name, address, district or city, it lies in the query's city
// (empty: the whole country) and, when the query names a category, is of that category. Like the SDK it
// answers later, on the main thread, with code 0.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {
		private final String mKeyword;
		private final String mCategory;
		private final String mCity;
		private int mPageSize = 20;
		private int mPageNum = 0;

		public Query(String keyword, String category, String city) {
			mKeyword = keyword;
			mCategory = category;
			mCity = city;
		}

		public void setPageSize(int pageSize) {
			mPageSize = pageSize;
		}

		/** Pages count from 0. */
		public void setPageNum(int pageNum) {
			mPageNum = pageNum;
		}
	}

	private final Query mQuery;

	private OnPoiSearchListener mListener;

	public PoiSearch(Context context, Query query) {
		mQuery = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		mListener = listener;
	}

	public void searchPOIAsyn() {
		final OnPoiSearchListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				PoiResult result = search(mQuery);
				if (listener != null) {
					listener.onPoiSearched(result, 0);
				}
			}
		});
	}

	private static PoiResult search(Query query) {
		String keyword = query.mKeyword == null ? "" : query.mKeyword.trim().toLowerCase();
		ArrayList<Places.Place> found = new ArrayList<Places.Place>();
		ArrayList<Places.Place> elsewhere = new ArrayList<Places.Place>();
		for (Places.Place p : Places.ALL) {
			if (!matches(p, keyword, query.mCategory)) {
				continue;
			}
			if (Places.inRegion(p, query.mCity)) {
				found.add(p);
			} else {
				elsewhere.add(p);
			}
		}
		ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
		int from = query.mPageNum * query.mPageSize;
		for (int i = from; i < found.size() && i < from + query.mPageSize; i++) {
			pois.add(toPoiItem(found.get(i)));
		}
		List<SuggestionCity> suggestions = new ArrayList<SuggestionCity>();
		if (found.isEmpty()) {
			LinkedHashSet<String> cities = new LinkedHashSet<String>();
			for (Places.Place p : elsewhere) {
				cities.add(p.city);
			}
			for (String city : cities) {
				suggestions.add(new SuggestionCity(city));
			}
		}
		return new PoiResult(query, pois, suggestions);
	}

	private static boolean matches(Places.Place p, String keyword, String category) {
		if (category != null && category.length() > 0 && !p.category.contains(category)) {
			return false;
		}
		if (keyword.length() == 0) {
			return false;
		}
		return (p.name + "\n" + p.address + "\n" + p.district + "\n" + p.city).toLowerCase().contains(keyword);
	}

	private static PoiItem toPoiItem(Places.Place p) {
		PoiItem item = new PoiItem(p.name + "@" + p.lat + "," + p.lng, new LatLonPoint(p.lat, p.lng), p.name, p.address);
		item.setProvinceName(p.province);
		item.setCityName(p.city);
		item.setAdName(p.district);
		item.setTel("");
		item.setWebsite("");
		return item;
	}
}
