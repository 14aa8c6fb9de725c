/*
 * Adds an action and a going id to the device fields of CommonRequestObject. toJson and
 * toJsonForGoingId both start from those common fields, and differ only in writing the going id
 * under going_id or goingid. toObject reads back just the action and going_id keys.
 */
package com.acme.timebox.ab.Object;

import com.acme.timebox.ab.util.AbJsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequestObject extends CommonRequestObject {
	private String mAction = "";
	private String mGoingId = "";

	public BaseRequestObject() {
		super();
	}

	public BaseRequestObject(String action, String goingId) {
		super();
		mAction = action;
		mGoingId = goingId;
	}

	/**
	 * @param action
	 *            the action to set
	 */
	public void setAction(String action) {
		this.mAction = action;
	}

	/**
	 * @return the action
	 */
	public String getAction() {
		return mAction;
	}

	/**
	 * @param goingId
	 *            the goingId to set
	 */
	public void setGoingId(String goingId) {
		this.mGoingId = goingId;
	}

	/**
	 * @return the goingId
	 */
	public String getGoingId() {
		return mGoingId;
	}

	@Override
	public void toJson(JSONObject jObject) throws JSONException {
		super.toJson(jObject);
		jObject.put("action", mAction);
		jObject.put("going_id", mGoingId);

	}

	/**
	 * Does not call into the superclass, and a key that is absent leaves its field unchanged.
	 */
	public void toObject(JSONObject jObject) throws JSONException {
		if (jObject.has("action")) {
			mAction = AbJsonUtil.getString(jObject, "action", "");
		}

		if (jObject.has("going_id")) {
			mGoingId = AbJsonUtil.getString(jObject, "going_id", "");
		}
	}
	
	/**
	 * Same output as toJson, except the going id is stored under goingid instead of going_id;
	 * DaysRequestObject overrides both methods.
	 */
	public void toJsonForGoingId(JSONObject jObject) throws JSONException {
		super.toJson(jObject);
		jObject.put("action", mAction);
		jObject.put("goingid", mGoingId);

	}
}
