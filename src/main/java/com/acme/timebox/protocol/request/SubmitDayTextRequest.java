/*
 * Builds the "submitdaytext" JSON request. It writes a going id and the session and device fields
 * first, then a "days" array with one object per DataFeelDay holding that day's id and feel text.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.protocol.data.DataFeelDay;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 旅后评价所有日的评价
 * 
 */
public class SubmitDayTextRequest extends BaseRequest {

	private String mGoingId;
	/**
	 * Must be non-null when toString runs. An empty list yields "days": [], while a null list
	 * throws NullPointerException outside the JSON handler.
	 */
	private ArrayList<DataFeelDay> days;

	/** 构造函数 */
	public SubmitDayTextRequest() {
		setAction("submitdaytext");
	}

	public String getGoingId() {
		return mGoingId;
	}

	public void setGoingId(String goingId) {
		mGoingId = goingId;
	}

	public ArrayList<DataFeelDay> getDays() {
		return days;
	}

	public void setDays(ArrayList<DataFeelDay> days) {
		this.days = days;
	}

	@Override
	public String toString() {
		JSONObject request = new JSONObject();
		try {
			request.put("action", getAction());
			request.put("goingid", getGoingId());
			request.put("token", getToken());
			request.put("os", getOS());
			request.put("simid", getSimId());
			request.put("imei", getImei());
			request.put("model", getModel());
			JSONArray ja = new JSONArray();
			// Keeps the list order, so days with ids "d1" and "d2" become
			// [{"day_id":"d1",...},{"day_id":"d2",...}].
			for (int i = 0; i < getDays().size(); i++) {
				DataFeelDay feelDay = getDays().get(i);
				JSONObject jo = new JSONObject();
				jo.put("day_id", feelDay.getDay_id());
				jo.put("feeltext", feelDay.getDayfeeltext());
				ja.put(jo);
			}
			// Added last, so if any day fails to serialize, the request still carries the action,
			// id and device keys but no "days" key.
			request.put("days", ja);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request.toString();
	}
}
