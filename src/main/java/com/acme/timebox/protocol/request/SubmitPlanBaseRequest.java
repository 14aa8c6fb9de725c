/*
 * Builds the "submitplanbase" JSON request from the summary fields of a DataPlan: id, name, day,
 * departure and destination place ids, departure time and type. It also adds a separately held
 * file id and the session and device fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.protocol.data.DataPlan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置 计划摘要
 * 
 */
public class SubmitPlanBaseRequest extends BaseRequest {

	/**
	 * Must be set before toString, because every plan key is read from it. A null plan throws
	 * NullPointerException, which the JSONException handler does not catch.
	 */
	private DataPlan mPlan;
	private String fileid;

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public DataPlan getPlan() {
		return mPlan;
	}

	public void setPlan(DataPlan plan) {
		mPlan = plan;
	}

	/**
	 * constructor
	 */
	public SubmitPlanBaseRequest() {
		setAction("submitplanbase");
	}

	@Override
	public String toString() {
		JSONObject request = new JSONObject();
		try {
			request.put("action", getAction());
			request.put("planid", getPlan().getPlanid());
			request.put("name", getPlan().getName());
			request.put("day", getPlan().getDay());
			request.put("depart_placeid", getPlan().getDepart_placeid());
			request.put("des_placeid", getPlan().getDes_placeid());
			request.put("depart_time", getPlan().getDepart_time());
			request.put("type", getPlan().getType());
			// Held apart from the plan. When it is null, the "fileid" key is left out of the JSON.
			request.put("fileid", getFileid());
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
