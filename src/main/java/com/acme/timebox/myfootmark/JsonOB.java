/*
 * Turns a decrypted JSON reply into a Foot by reading five required string keys.
 */
package com.acme.timebox.myfootmark;

import org.json.JSONObject;

public class JsonOB {
	public static Foot getFootmark(String jsonString) {
		Foot foot = new Foot();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			foot.setDays(jsonObject.getString("days"));
			foot.setDistinces(jsonObject.getString("distinces"));
			foot.setPartners(jsonObject.getString("partners"));
			foot.setPoints(jsonObject.getString("points"));
			foot.setPicurl(jsonObject.getString("picurl"));

		} catch (Exception e) {

		}
		// Returned even after an exception, so a missing key or bad JSON leaves that field and
		// every later field null instead of failing.
		return foot;
	}

}
