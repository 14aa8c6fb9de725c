/*
 * Serializes a "submittraveltext" request as one JSON string from toString. The body holds a going
 * id and a free-text feeling string, plus the token and device fields from BaseRequest.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitTravelTextRequest extends BaseRequest {
	private String goingid;
	private String feeltext;
	public String getFeeltext() {
		return feeltext;
	}

	public void setFeeltext(String feeltext) {
		this.feeltext = feeltext;
	}

	public String getGoingid() {
		return goingid;
	}

	public void setGoingid(String goingid) {
		this.goingid = goingid;
	}

	public SubmitTravelTextRequest() {
		super();
		setAction("submittraveltext");
	}

	public String toString() {
		// The object is rebuilt on each call. A put that throws is caught, so the returned body
		// then lacks the keys after it, and org.json drops null fields.
		JSONObject jsonReqbody = new JSONObject();
		try {
			jsonReqbody.put("action", getAction());
			jsonReqbody.put("goingid", getGoingid());
			jsonReqbody.put("token", getToken());
			jsonReqbody.put("os", getOS());
			jsonReqbody.put("simid", getSimId());
			jsonReqbody.put("imei", getImei());
			jsonReqbody.put("model", getModel());
			jsonReqbody.put("feeltext", getFeeltext());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		System.out.println(jsonReqbody.toString());
		return jsonReqbody.toString();
	}
}
