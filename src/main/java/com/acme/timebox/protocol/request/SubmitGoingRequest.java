/*
 * Builds the "submitgoing" JSON request from the plan id in PlanRequest and an isopengps string,
 * plus the session and device fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.PlanRequest;
import com.acme.timebox.protocol.data.DataPlan;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitGoingRequest extends PlanRequest {

	private DataPlan mDataPlan;
	/**
	 * Sent as a string. When it is null, the "isopengps" key is left out of the JSON.
	 */
	private String isopengps;
	public void setDataPlan(DataPlan dataPlan) {
		mDataPlan = dataPlan;
	}
	public String getIsopengps() {
		return isopengps;
	}
	public void setIsopengps(String isopengps) {
		this.isopengps = isopengps;
	}

	public SubmitGoingRequest() {
		setAction("submitgoing");
	}

	@Override
	public String toString() {
		JSONObject request = new JSONObject();
		try {
			request.put("action", getAction());
			// The id comes from PlanRequest's own plan id. setDataPlan only stores the plan
			// object, so callers must set the id separately.
			request.put("planid", getPlanId());
			request.put("isopengps", getIsopengps());
			request.put("token", getToken());
			request.put("os", getOS());
			request.put("simid", getSimId());
			request.put("imei", getImei());
			request.put("model", getModel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request.toString();
	}

}
