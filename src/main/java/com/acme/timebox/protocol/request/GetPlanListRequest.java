/*
 * Reuses the public plan list request under the getplanlist action. It keeps its own list type and
 * writes a smaller JSON body: mobile, search text, paging, type, token and device fields, without
 * the parent's sort, media, level or GPS keys.
 */
package com.acme.timebox.protocol.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlanListRequest extends GetPublicPlanListRequest {


	/**
	 * Separate from the parent's private type field; the overridden getter and setter below read
	 * and write only this one.
	 */
	private int type;// 列表类型

	public GetPlanListRequest() {
		setAction("getplanlist");
	}

	
	@Override
	public int getType() {
		return type;
	}


	@Override
	public void setType(int type) {
		this.type = type;
	}


	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			object.put("mobile", getMobile());
			// Unlike the parent, a null search text is not replaced by an empty string, so the
			// searchtext key is dropped.
			object.put("searchtext", getSearchText());
			object.put("pageindex", getPageIndex());
			object.put("type", getType());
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
