/*
 * Builds the "deletemsginmsgcenter" request for one message id; toString returns the JSON with the
 * token and device fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteMsgInMsgCenterRequest extends BaseRequest {
	
	private String msgid;
	
	public DeleteMsgInMsgCenterRequest() {
		setAction("deletemsginmsgcenter");
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}
	
	/**
	 * msgid is read from the field directly, and when it is null the msgid key is absent from the
	 * output. The string is also printed on each call.
	 */
	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			object.put("msgid", this.msgid);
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
