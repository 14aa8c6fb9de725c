/*
 * Builds the JSON body for the "submittravelpic" action. It pairs a going id and a file name with
 * the token and device fields inherited from BaseRequest, and toString serializes it all.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitTravelPicRequest extends BaseRequest {

	private String goingid;
	private String filename;
	
	public SubmitTravelPicRequest() {
		super();
		setAction("submittravelpic");
	}
	
	public String getGoingid() {
		return goingid;
	}

	public void setGoingid(String goingid) {
		this.goingid = goingid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String toString() {
		// A new object is built on every call, so the next toString reflects any setter change. A
		// null field is left out, because org.json's put drops the key for a null value.
		JSONObject jsonReqbody = new JSONObject();
		try {
			jsonReqbody.put("action", getAction());
			jsonReqbody.put("goingid", getGoingid());
			jsonReqbody.put("filename", getFilename());
			jsonReqbody.put("token", getToken());
			jsonReqbody.put("os", getOS());
			jsonReqbody.put("simid", getSimId());
			jsonReqbody.put("imei", getImei());
			jsonReqbody.put("model", getModel());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		System.out.println(jsonReqbody.toString());
		return jsonReqbody.toString();
	}
}
