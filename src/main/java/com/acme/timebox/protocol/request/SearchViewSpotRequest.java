/*
 * Builds the "searchviewspot" JSON request. It reuses the search text and paging values from
 * PlanListRequest, adds a coordinate pair, and then appends the session and device fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.PlanListRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchViewSpotRequest extends PlanListRequest {
	/**
	 * Both coordinates default to 0.0 when never set, and that zero is sent as is.
	 */
	private double gdgps_x;
	private double gdgps_y;

	public SearchViewSpotRequest() {
		setAction("searchviewspot");
	}

	/**
	 * @return the gdgps_x
	 */
	public double getGdgps_x() {
		return gdgps_x;
	}

	/**
	 * @param gdgps_x
	 *            the gdgps_x to set
	 */
	public void setGdgps_x(double gdgps_x) {
		this.gdgps_x = gdgps_x;
	}

	/**
	 * @return the gdgps_y
	 */
	public double getGdgps_y() {
		return gdgps_y;
	}

	/**
	 * @param gdgps_y
	 *            the gdgps_y to set
	 */
	public void setGdgps_y(double gdgps_y) {
		this.gdgps_y = gdgps_y;
	}

	@Override
	public String toString() {
		JSONObject request = new JSONObject();
		try {
			request.put("action", getAction());
			request.put("searchtext", getSearchText());
			request.put("pageindex", getPageIndex());
			request.put("pagecount", getPageCount());
			// JSONObject.put rejects NaN or infinite doubles with JSONException. Such a coordinate
			// ends the object early: action, search and paging keys stay, while token and device
			// keys are lost.
			request.put("gdgps_x", getGdgps_x());
			request.put("gdgps_y", getGdgps_y());
			request.put("token", getToken());
			request.put("os", getOS());
			request.put("simid", getSimId());
			request.put("imei", getImei());
			request.put("model", getModel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request.toString();
	}

}
