/*
 * Builds the previewtravel request. It holds one interest id, and toString serializes it with the
 * action, the inherited mobile value, the token and the device fields into JSON.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewTravelRequest  extends BaseRequest{
	 private String goingid;//兴趣Id
	   
	 public PreviewTravelRequest(){
		 setAction("previewtravel");
	 }

	public String getGoingid() {
		return goingid;
	}

	public void setGoingid(String goingid) {
		this.goingid = goingid;
	}
	   

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			// Mobile is written here in addition to the token; when either is null, org.json
			// leaves its key out.
			object.put("mobile", getMobile());
			object.put("goingid", getGoingid());
			object.put("token", getToken());
			object.put("os", getOS());
			object.put("simid", getSimId());
			object.put("imei", getImei());
			object.put("model", getModel());
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return object.toString();
	}
}
