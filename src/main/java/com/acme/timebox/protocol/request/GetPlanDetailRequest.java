/*
 * Builds the getplandetail request. The constructor sets the action, and toString serializes it
 * together with the inherited plan id, the token and the device fields as a JSON object string.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.PlanRequest;
import com.acme.timebox.protocol.data.DataPlan;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlanDetailRequest extends PlanRequest {

	/**
	 * Only reachable through the getter and setter; toString does not write it.
	 */
	private DataPlan mDataPlan;

	public DataPlan getDataPlan() {
		return mDataPlan;
	}

	public void setDataPlan(DataPlan mDataPlan) {
		this.mDataPlan = mDataPlan;
	}

	public GetPlanDetailRequest() {
		setAction("getplandetail");
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			// When the plan id is null, org.json leaves out the planid key rather than writing a
			// null value.
			object.put("planid", getPlanId());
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
