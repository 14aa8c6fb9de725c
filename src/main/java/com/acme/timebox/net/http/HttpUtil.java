/*
 * Adds the device and session fields that every request carries to the caller's JSON. It then
 * appends that JSON after the server address and a '?' and starts an HttpRequestAsyncTask with the
 * resulting string.
 */
package com.acme.timebox.net.http;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONObject;

public class HttpUtil {

	/**
	 * Session token; when it is empty, request falls back to the token stored by UserInfo.
	 */
	public static String token="";
	
	public static void request(JSONObject jsonParams, HttpCallBack callBack) {
		jsonParams.put("imei", ((TelephonyManager)TimeBoxApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		jsonParams.put("model", Build.MODEL);
		jsonParams.put("os", "Android");
		jsonParams.put("Gpsx", "0.000");
		jsonParams.put("Gpsy", "0.000");
		// put replaces any "token" the caller already set on jsonParams.
		jsonParams.put("token", TextUtils.isEmpty(token)?UserInfo.getToken(TimeBoxApplication.getInstance()):token);
		jsonParams.put("simid", "");
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(Config.isTestModle ? Config.host_test : Config.host).append("?");
		urlBuilder.append(jsonParams.toJSONString());
		HttpRequestAsyncTask  AsyncTask = new HttpRequestAsyncTask(callBack);
		AsyncTask.execute(urlBuilder.toString());
	}

}
