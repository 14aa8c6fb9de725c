/*
 * Request entity for fetching a page of plans, with an optional search keyword. It adds the
 * keyword and paging fields to the shared request fields from BaseRequest. It sends everything as
 * one flat JSON object built in toString.
 */
package com.acme.timebox.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取计划列表请求实体
 * 
 */
public class PlanListRequest extends BaseRequest {

	/** 搜索关键字 */
	private String mSearchText = "";
	
	/** 分页页码 */
	private int mPageIndex = 0;
	
	/** 分页大小 */
	private int mPageCount = -1;

	public String getSearchText() {
		return mSearchText;
	}

	public void setSearchText(String searchText) {
		mSearchText = searchText;
	}

	public int getPageIndex() {
		return mPageIndex;
	}

	public void setPageIndex(int pageIndex) {
		mPageIndex = pageIndex;
	}

	public int getPageCount() {
		return mPageCount;
	}

	public void setPageCount(int pageCount) {
		mPageCount = pageCount;
	}
	
	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			// org.json drops a key when it is put with a null value, so an unset action is left
			// out of the body instead of being sent as null.
			object.put("action", getAction());
			object.put("mobile", getMobile());
			// A null keyword is sent as an empty string, so the searchtext key is always present.
			object.put("searchtext", getSearchText() == null ? "" : getSearchText());
			object.put("pageindex", getPageIndex());
			// Sent unchanged, so -1 goes out unless setPageCount was called.
			object.put("pagecount", getPageCount());
			object.put("token", getToken());
			object.put("os", getOS());
			object.put("simid", getSimId());
			object.put("imei", getImei());
			object.put("model", getModel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
	
}
