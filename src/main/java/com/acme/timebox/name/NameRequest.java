/*
 * Serializes the submitnickname request as JSON text with an empty nickname, the stored user token
 * and the device fields from BaseRequest.
 */
package com.acme.timebox.name;

import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.utils.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class NameRequest extends BaseRequest{
	public void GenderRequest() {
		setAction("submitnickname");
	}
	/**
	 * NameManager sends this as the POST body; on a JSONException, the fields put before the
	 * failure are still returned.
	 */
	@Override
	public String toString() {
		JSONObject object= new JSONObject();
		try {
			object.put("action", "submitnickname");
			object.put("nickname", "");
			object.put("token", UserInfo.getToken(TimeBoxApplication.getInstance()));
			object.put("mobile", getMobile());//手机号
			object.put("os", getOS());//操作系统
			object.put("simid", getSimId());//手机卡号
			object.put("imei", getImei());//手机唯一值
			object.put("model", getModel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
	
}
