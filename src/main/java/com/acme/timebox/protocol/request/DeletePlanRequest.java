/*
 * Builds the "deleteplan" request. The plan id comes from the inherited PlanRequest getPlanId, not
 * a field of this class, and is sent with the session and device fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.PlanRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DeletePlanRequest extends PlanRequest {

	public DeletePlanRequest() {
		setAction("deleteplan");
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			object.put("planid", getPlanId());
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
