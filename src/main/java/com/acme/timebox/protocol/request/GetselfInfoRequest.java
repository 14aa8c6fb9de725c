/*
 * Builds the getselfinfo request, which carries no fields of its own. toString writes only the
 * action, token, sim id, IMEI, model and OS as a JSON object string.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetselfInfoRequest extends BaseRequest {

	public GetselfInfoRequest() {
		setAction("getselfinfo");
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			object.put("token", getToken());
			object.put("simid", getSimId());
			object.put("imei", getImei());
			object.put("model", getModel());
			object.put("os", getOS());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
}
