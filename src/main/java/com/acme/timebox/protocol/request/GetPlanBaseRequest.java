/*
 * Builds the getplanbase request. The constructor fixes the action, and toString writes the
 * action, the inherited plan id, the token and the device fields into a JSON object string.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.PlanRequest;
import com.acme.timebox.protocol.data.DataPlan;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlanBaseRequest extends PlanRequest {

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

	public GetPlanBaseRequest() {
		setAction("getplanbase");
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			// org.json drops a key whose value is null, so an unset plan id leaves planid out of
			// the output.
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
