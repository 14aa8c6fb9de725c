/*
 * Builds the "finishgoing" request, sending goingid with the token and device fields as the JSON
 * from toString.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class FinishGoingRequest extends BaseRequest {
	private String goingid;

	public FinishGoingRequest() {
		setAction("finishgoing");
	}

	public String getGoingid() {
		return goingid;
	}

	public void setGoingid(String goingid) {
		this.goingid = goingid;
	}

	/**
	 * Call setGoingid before toString; otherwise the goingid key is left out, because org.json
	 * removes null entries.
	 */
	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			object.put("goingid", getGoingid());
			object.put("os", getOS());
			object.put("simid", getSimId());
			object.put("token", getToken());
			object.put("imei", getImei());
			object.put("model", getModel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println(object.toString());
		return object.toString();
	}
}
