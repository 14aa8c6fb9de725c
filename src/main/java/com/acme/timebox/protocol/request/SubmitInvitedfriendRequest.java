/*
 * Builds the "invitedfriends" JSON request from the mobile, plan id and pid, plus the session and
 * device fields. The action string differs from the class name.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitInvitedfriendRequest extends BaseRequest {

	private String pid;
	/**
	 * This class extends BaseRequest rather than PlanRequest, so it keeps its own plan id, and
	 * setPlanId here is what feeds the "planid" key.
	 */
	private String planId;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public SubmitInvitedfriendRequest() {
		setAction("invitedfriends");

	}

	@Override
	public String toString() {
		JSONObject request = new JSONObject();
		try {
			request.put("action", getAction());
			request.put("mobile", getMobile());
			request.put("planid", getPlanId());

			request.put("pid", getPid());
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
