/*
 * Builds the gettraveldetail request. It carries one interest id alongside the token and device
 * fields from BaseRequest, and toString writes them as a JSON object string.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTravelDetailRequest extends BaseRequest {

	private String mGoingId;// 兴趣ID

	public GetTravelDetailRequest() {
		setAction("gettraveldetail");
	}

	public String getGoingId() {
		return mGoingId;
	}

	public void setGoingId(String mGoingId) {
		this.mGoingId = mGoingId;
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			// When no id was set, org.json drops the goingid key instead of writing null.
			object.put("goingid", getGoingId());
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
