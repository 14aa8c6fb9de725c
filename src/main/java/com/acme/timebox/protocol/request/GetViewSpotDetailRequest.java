/*
 * Builds the getviewspotdetail request. toString writes an id and an integer type, set through
 * setters, together with the action, token and device fields into a JSON string.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetViewSpotDetailRequest extends BaseRequest {

	private String s_id;
	/**
	 * Defaults to 0 when unset, and 0 is sent as is, so the type key is always present.
	 */
	private int type;

	public GetViewSpotDetailRequest() {
		setAction("getviewspotdetail");
	}

	public String getS_id() {
		return s_id;
	}

	public void setS_id(String s_id) {
		this.s_id = s_id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			// A null id removes the s_id key, since org.json drops null values.
			object.put("s_id", getS_id());
			object.put("type", getType());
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
