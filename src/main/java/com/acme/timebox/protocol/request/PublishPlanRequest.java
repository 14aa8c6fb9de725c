/*
 * Builds the publishplan request for one plan id, held in its own field rather than inherited.
 * toString writes it with the action, token and device fields into a JSON object string.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishPlanRequest extends BaseRequest {
	private String planid;// 日程Id
	

	public String getPlanid() {
		return planid;
	}

	public void setPlanid(String planid) {
		this.planid = planid;
	}

	public PublishPlanRequest() {
		setAction("publishplan");
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			// An unset plan id drops the planid key from the output.
			object.put("planid", getPlanid());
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
