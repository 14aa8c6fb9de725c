/*
 * Describes a paged public plan search under the getpublicplanlist action. Setters hold the type,
 * sort, media, level and GPS values, and toString merges them with the inherited paging, search,
 * mobile, token and device fields into one JSON object string. toString reads type through
 * getType, so a subclass that overrides the getter changes what is sent.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.PlanListRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPublicPlanListRequest extends PlanListRequest {
	private int type;// 电台类型
	private int sorttype;// 排序方式
	private int mediatype;// 媒体类型
	private String gps_x;// 经度
	private String gps_y;// 纬度
	/**
	 * Sent under the level key with no range check; 0 when unset.
	 */
	private int level;

	public GetPublicPlanListRequest() {
		setAction("getpublicplanlist");
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			// A null search text is sent as an empty string, so the searchtext key is always
			// present; inherited string fields such as mobile or token are dropped by org.json
			// when null.
			object.put("searchtext",
					getSearchText() == null ? "" : getSearchText());
			object.put("pageindex", getPageIndex());
			object.put("pagecount", getPageCount());
			object.put("type", getType());
			object.put("level", getLevel());
			object.put("sorttype", getSorttype());
			object.put("mobile", getMobile());
			object.put("token", getToken());
			object.put("os", getOS());
			object.put("simid", getSimId());
			object.put("imei", getImei());
			object.put("model", getModel());
			object.put("mediatype", getMediatype());
			// The GPS getters never return null, so both coordinate keys are always written.
			object.put("gps_x", getGps_x());
			object.put("gps_y", getGps_y());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSorttype() {
		return sorttype;
	}

	public void setSorttype(int sorttype) {
		this.sorttype = sorttype;
	}

	public int getMediatype() {
		return mediatype;
	}

	public void setMediatype(int mediatype) {
		this.mediatype = mediatype;
	}

	public String getGps_x() {
		// An unset longitude reads as "0.000", so a request with no location sends "0.000" for the
		// coordinate.
		return gps_x == null ? "0.000" : gps_x;
	}

	public void setGps_x(String gps_x) {
		this.gps_x = gps_x;
	}

	public String getGps_y() {
		// Same default as the longitude getter; the two are independent, so setting only one
		// leaves the other at "0.000".
		return gps_y == null ? "0.000" : gps_y;
	}

	public void setGps_y(String gps_y) {
		this.gps_y = gps_y;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
