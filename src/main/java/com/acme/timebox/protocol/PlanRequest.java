/*
 * Request entity that asks for a single plan by its ID. Its toString serialises the action, the
 * plan ID and the shared device fields as flat JSON; unlike the list request, it omits mobile.
 */
package com.acme.timebox.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取计划请求实体
 * 
 */
public class PlanRequest extends BaseRequest {

	/** 计划ID */
	private String mPlanId;

	/**获取计划ID*/
	public String getPlanId() {
		return mPlanId;
	}

	public void setPlanId(String planId) {
		mPlanId = planId;
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			// An unset plan ID is null, so org.json leaves the planid key out.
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
