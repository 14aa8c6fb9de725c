/*
 * Holds the status code and message at the top of a server reply and maps them to and from the
 * status and msg keys. Subclasses call toObject first and then parse their own payload.
 */
package com.acme.timebox.ab.Object;

import com.acme.timebox.ab.util.AbJsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponseObject {
	private int mStatus = 1;
	private String mMsg = "";
	
	public BaseResponseObject() {
		
	}
	public BaseResponseObject(int status, String msg) {
		super();
		mStatus = status;
		mMsg = msg;
		
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.mStatus =  status;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return mStatus;
	}
	/**
	 * @param msg the msg to set
	 */
	public void setMsg(String msg) {
		this.mMsg =  msg;
	}

	/**
	 * @return the msg
	 */
	public String getMsg() {
		return mMsg;
	}
	
	public void toJson(JSONObject jObject) throws JSONException {
		
		jObject.put("status", mStatus);
		jObject.put("msg", mMsg);
		
	}
	/**
	 * Absent keys leave fields untouched; status falls back to 1, the same value the field starts
	 * with.
	 */
	public void toObject(JSONObject jObject) throws JSONException {
		if (jObject.has("status")) {
			mStatus = AbJsonUtil.getInt(jObject, "status", 1);
		}
		if (jObject.has("msg")) {
			mMsg = AbJsonUtil.getString(jObject, "msg", "");
		}

	}
}
