/*
 * Builds the "submitcity" JSON request from a DataCity plus a search text, a day id and a type
 * code. reset clears the type and search text between uses, and toString flattens everything
 * together with the session and device fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.protocol.data.DataCity;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitCityRequest extends BaseRequest {
	private DataCity mDataCity;
	/**
	 * Sent under the capitalized key "Type"; reset returns it to 0.
	 */
	private int mType;
	private String mSearchText;
	private String day_id;

	public String getDay_id() {
		return day_id;
	}

	public void setDay_id(String day_id) {
		this.day_id = day_id;
	}

	public DataCity getDataCity() {
		return mDataCity;
	}

	public void setDataCity(DataCity dataCity) {
		mDataCity = dataCity;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public SubmitCityRequest() {
		setAction("submitcity");
	}

	public String getSearchText() {
		return mSearchText;
	}

	public void setSearchText(String searchText) {
		mSearchText = searchText;
	}

	/**
	 * Leaves mDataCity and day_id untouched, so a reused request keeps sending the previous city
	 * until setDataCity is called again. The search text becomes "" rather than null, so its key
	 * is still emitted.
	 */
	public void reset() {
		mType = 0;
		mSearchText = "";
	}

	@Override
	public String toString() {
		JSONObject request = new JSONObject();
		try {
			request.put("action", getAction());
			request.put("searchtext", getSearchText());
			request.put("day_id", getDay_id());
			// The city must be set by now. A null city throws NullPointerException, which the
			// JSONException handler does not catch.
			request.put("cityid", getDataCity().getCityid());
			request.put("cityname", getDataCity().getCityname());
			request.put("gdgps_x", getDataCity().getGdgps_x());
			request.put("gdgps_y", getDataCity().getGdgps_y());
			request.put("Type", getType());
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
