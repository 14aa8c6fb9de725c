/*
 * Builds the publishtravel request for one interest id. toString writes the id with the action,
 * token and device fields as a JSON object string.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishTravelRequest extends BaseRequest {

	/**
	 * No default; if it is never set, the goingid key is omitted because org.json drops null
	 * values.
	 */
	private String goingid;

	public String getGoingid() {
		return goingid;
	}

	public void setGoingid(String goingid) {
		this.goingid = goingid;
	}

	public PublishTravelRequest() {
		setAction("publishtravel");
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			object.put("goingid", getGoingid());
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
