/*
 * Builds the "submitchoice" JSON request from the mobile and plan id of PlanRequest, the chosen
 * value, and the session and device fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.PlanRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitChoiceRequest extends PlanRequest {
	/**
	 * Spelled "choise" in the accessors but written under the JSON key "choice". When it is null,
	 * JSONObject.put drops the key instead of sending null.
	 */
	private String choise ;

	public String getChoise() {
		return choise;
	}

	public void setChoise(String choise) {
		this.choise = choise;
	}

   public SubmitChoiceRequest(){
	   setAction("submitchoice");
	      
   }
   @Override
	public String toString() {
		JSONObject request = new JSONObject();
		try {
			request.put("action", getAction());
			request.put("mobile", getMobile());
			request.put("planid", getPlanId());
			request.put("choice", getChoise());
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
