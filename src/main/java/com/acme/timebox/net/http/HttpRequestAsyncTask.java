/*
 * Runs one server call on a background thread and reports the result to an HttpCallBack on the UI
 * thread. The single execute argument "base?params" is split at the '?', the params go through
 * ThreeDes.encryptString and are POSTed to base, and a 200 body goes through
 * ThreeDes.decryptString into an HttpResponse. onPreExecute calls onStart, and onPostExecute then
 * picks onError, onFailer or onSuccess.
 */
package com.acme.timebox.net.http;

import android.os.AsyncTask;

import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.net.ThreeDes;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.io.IOUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * http请求
 * 请求地址 主地址 + 加密的参数(json字符串)
 * 返回信息为加密的json字符串
 */
public class HttpRequestAsyncTask extends AsyncTask<String, Void, HttpResponse> {
	/**
	 * Set from the first execute argument inside doInBackground, so getUrl returns null until the
	 * task has started running.
	 */
	private String url;
	protected HttpCallBack callBack;
	
	public HttpRequestAsyncTask(HttpCallBack callBack) {
		this.callBack = callBack;
	}

	public String getUrl() {
		return url;
	}

	public HttpCallBack getCallBack() {
		return callBack;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		callBack.onStart();
	}

	@Override
	protected void onPostExecute(HttpResponse result) {
		// Checked in order: exception, then HTTP code, then the JSON "status"; "0" and "3" count
		// as success, and any other status shows the server's "msg".
		if(result.getException() != null){
			callBack.onError(result);
		}else if(result.getResponseCode() != 200){
			callBack.onFailer(result.getResult());
		}else {
			try {
				JSONObject jsonObject = JSONObject.parseObject(result.getResult());
				if(jsonObject != null && !jsonObject.getString("status").equals("0") && !jsonObject.getString("status").equals("3")){
					callBack.onFailer(jsonObject.getString("msg"));
				}else {
					// Status "3" starts the login flow but still passes the body to onSuccess.
					if(jsonObject != null && jsonObject.getString("status").equals("3")){
						((TimeBoxApplication)TimeBoxApplication.getInstance()).startLogin();
					}
					String data = result.getResult();
					callBack.onSuccess(data);
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
				result.setException(e);
				callBack.onError(result);
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected HttpResponse doInBackground(String... params) {
		HttpResponse httpResponse = null;
		try {
			url = params[0];
			int position = url.indexOf("?");
			String baseUrl=url.substring(0, position);
			String param=url.substring(position+1,url.length());
			param = ThreeDes.encryptString(param);
			URL u =new URL(baseUrl);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			// The connection gets 10 s to connect and 50 s to read; a timeout is an IOException
			// and is caught below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(50000);
			conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes(param);
			out.flush();
			out.close();
			int code = conn.getResponseCode();
			String result="";
			if (code == 200) {
				InputStream inputStream = conn.getInputStream();
				result = IOUtils.toString(inputStream, "utf-8");
				result = ThreeDes.decryptString(result);
			} else if (code == 404) {
				result="连接服务器失败";
			} else if(code==500) {
				result="服务器内部错误";
			}
			httpResponse = new HttpResponse(result, code);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			httpResponse = new HttpResponse(e);
		} catch (IOException e) {
			e.printStackTrace();
			httpResponse = new HttpResponse(e);
		}
		return httpResponse;
	}
}
