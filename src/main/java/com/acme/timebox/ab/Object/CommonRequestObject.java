/*
 * Supplies the token, OS, device id, SIM id and model sent with requests. All five fields are
 * static and shared by every instance, so each construction re-reads the token from UserInfo and
 * updates it for existing objects too.
 */
package com.acme.timebox.ab.Object;

import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.utils.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonRequestObject {
	private static String mToken = "";
	private static String mOS = "android";
	private static String mImei = "9EED8237-7311-4C7B-9E98-C6631AE8FA4F";
	private static String mSimId = "";
	private static String mModel = "arm7";
	
	public CommonRequestObject() {
		mToken = UserInfo.getToken(TimeBoxApplication.getInstance());
	}

	public void toJson(JSONObject jObject) throws JSONException {
		
		jObject.put("token", mToken);
		jObject.put("os", mOS);
		jObject.put("imei", mImei);
		jObject.put("simid", mSimId);
		jObject.put("model", mModel);
		
	}
}
