/*
 * Serializes a getplanpreview request as JSON, with the action, the inherited plan id, a count,
 * the token and the device fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.PlanRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlanPreviewRequest extends PlanRequest{
	public GetPlanPreviewRequest(){
		setAction("getplanpreview");
	}
	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			object.put("planid", getPlanId());
			// The count is always 1; no field or setter changes it.
			object.put("count", 1);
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
