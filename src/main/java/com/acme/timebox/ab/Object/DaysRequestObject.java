/*
 * Request body that carries a list of days on top of the action, going id and common device
 * fields. toObject reads those fields through the superclass, then rebuilds the days. toJson and
 * toJsonForGoingId nest each DayObject's own JSON, which repeats the common fields, action and
 * going_id.
 */
package com.acme.timebox.ab.Object;

import com.acme.timebox.ab.util.AbJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaysRequestObject extends BaseRequestObject {
	private List<DayObject> mDays = new ArrayList<DayObject>();

	public DaysRequestObject() {
		super();
	}
	
	@Override
	public void toObject(JSONObject jObject) throws JSONException {
		// Days are replaced only when the array has elements; an empty or null array leaves the
		// earlier days in place.
		super.toObject(jObject);
		if (jObject.has("days")) {
			JSONArray dayJsonArray = AbJsonUtil.getJSONArray(jObject, "days", null);
			if(dayJsonArray != null){
				int count = dayJsonArray.length();
				if(count > 0){
					mDays.clear();
					for( int i = 0; i < count; i++){
						DayObject dayObject = new DayObject();
						dayObject.toObject(dayJsonArray.getJSONObject(i));
						mDays.add(dayObject);
					}	
				}
				
			}
				
		}
	}

	@Override
	public void toJson(JSONObject jObject) throws JSONException {
		super.toJson(jObject);
		JSONArray dayJSONArray = new JSONArray();
		// Unlike DaysResponseObject, the days key is left out entirely when the list is empty.
		if(mDays.size() > 0){
			for (int i = 0; i < mDays.size(); i++) {
				DayObject day = mDays.get(i);
				JSONObject dayJSONOObject = new JSONObject();
				day.toJson(dayJSONOObject);
				
				dayJSONArray.put(dayJSONOObject);
			}		
			jObject.put("days", dayJSONArray);	
		}	

	}
	
	@Override
	public void toJsonForGoingId(JSONObject jObject) throws JSONException {
		super.toJsonForGoingId(jObject);
		JSONArray dayJSONArray = new JSONArray();
		if(mDays.size() > 0){
			for (int i = 0; i < mDays.size(); i++) {
				DayObject day = mDays.get(i);
				JSONObject dayJSONOObject = new JSONObject();
				// Each day is still written with toJson, so inside the array the key stays
				// going_id even though the top level uses goingid.
				day.toJson(dayJSONOObject);
				
				dayJSONArray.put(dayJSONOObject);
			}		
			jObject.put("days", dayJSONArray);	
		}	

	}

	/**
	 * @param days the days to set
	 */
	public void setDays(List<DayObject> days) {
		// Keeps the caller's list by reference, so later addDayObject calls append to that same
		// list.
		this.mDays = days;
	}

	/**
	 * @return the days
	 */
	public List<DayObject> getDays() {
		return mDays;
	}
	
	/**
	 * @param dayObject the dayObject to add
	 */
	public void addDayObject(DayObject dayObject) {
		this.mDays.add(dayObject);
	}
	
	/**
	 * @return the dayObject at the given position
	 */
	public DayObject getDayObject(int id) {
		return mDays.get(id);
	}
}
