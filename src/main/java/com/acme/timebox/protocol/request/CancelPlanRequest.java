/*
 * Builds the "cancelplan" request, serializing the plan id with the token and device fields into
 * the JSON string returned by toString.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelPlanRequest extends BaseRequest {
	private String planid; // 计划id

	public String getPlanid() {
		return planid;
	}

	public void setPlanid(String planid) {
		this.planid = planid;
	}

	public CancelPlanRequest() {
		setAction("cancelplan");
	}

	/**
	 * A planid left unset is omitted from the JSON, since org.json drops keys put with a null
	 * value.
	 */
	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			object.put("planid", getPlanid());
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
