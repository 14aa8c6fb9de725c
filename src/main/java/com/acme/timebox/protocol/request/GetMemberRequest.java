/*
 * Builds the "getmembers" request. The inherited plan id and mobile go out with the token and
 * device fields in the JSON from toString, and either is omitted if null.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.PlanRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMemberRequest extends PlanRequest {

	public GetMemberRequest() {
		setAction("getmembers");
	}

	@Override
	public String toString() {

		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			object.put("planid", getPlanId());
			object.put("mobile", getMobile());
			object.put("token", getToken());
			object.put("os", getOS());
			object.put("simid", getSimId());
			object.put("imei", getImei());
			object.put("model", getModel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println(object.toString());
		return object.toString();
	}

}
