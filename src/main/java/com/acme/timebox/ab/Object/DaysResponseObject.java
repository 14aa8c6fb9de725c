/*
 * Parses a server reply of status, message and days into DayObject instances, and can write it
 * back. The going id is never read from JSON: setGoingId must be called before toObject for each
 * parsed day to receive it, otherwise every day gets null. toUploadObject is the alternative parse
 * that leaves out the photo placeholder.
 */
package com.acme.timebox.ab.Object;

import com.acme.timebox.ab.util.AbJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaysResponseObject extends BaseResponseObject {
	private String mGoingId = null;
	private List<DayObject> mDays = new ArrayList<DayObject>();
	
	/**
	 * @param goingId the goingId to set
	 */
	public void setGoingId(String goingId) {
		this.mGoingId = goingId;
	}

	/**
	 * @return the goingId
	 */
	public String getGoingId() {
		return mGoingId;
	}
	
	@Override
	public void toObject(JSONObject jObject) throws JSONException {
		// The superclass reads status and msg before the days are parsed.
		super.toObject(jObject);
		if (jObject.has("days")) {
			JSONArray dayJsonArray = AbJsonUtil.getJSONArray(jObject, "days", null);
			if(dayJsonArray != null){
				int count = dayJsonArray.length();
				if(count > 0){
					mDays.clear();
					for( int i = 0; i < count; i++){
						DayObject dayObject = new DayObject();
						// Set before toObject because DayObject.toObject never reads a going id
						// itself.
						dayObject.setGoingId(mGoingId);
						dayObject.toObject(dayJsonArray.getJSONObject(i));
						mDays.add(dayObject);
					}	
				}
				
			}
				
		}
	}
	
	/**
	 * Builds days through DayObject.toUploadObject, so no placeholder photo is added and no going
	 * id is copied onto the days.
	 */
	public void toUploadObject(JSONObject jObject) throws JSONException {
		super.toObject(jObject);
		if (jObject.has("days")) {
			JSONArray dayJsonArray = AbJsonUtil.getJSONArray(jObject, "days", null);
			if(dayJsonArray != null){
				int count = dayJsonArray.length();
				if(count > 0){
					mDays.clear();
					for( int i = 0; i < count; i++){
						DayObject dayObject = new DayObject();
						dayObject.toUploadObject(dayJsonArray.getJSONObject(i));
						mDays.add(dayObject);
					}	
				}
				
			}
				
		}
	}

	public List<DayObject> getDays() {
		return mDays;
	}
	
	public int getDaySize(){
		return mDays.size();
	}

	@Override
	public void toJson(JSONObject jObject) throws JSONException {
		super.toJson(jObject);
		JSONArray dayJSONArray = new JSONArray();
		if(mDays.size() > 0){
			for (int i = 0; i < mDays.size(); i++) {
				DayObject day = mDays.get(i);
				JSONObject dayJsonObject = new JSONObject();
				day.toJson(dayJsonObject);
				
				dayJSONArray.put(dayJsonObject);
			}		
		}	
		// The days key is written even when the list is empty, as an empty array.
		jObject.put("days", dayJSONArray);	
		
	}

	/**
	 * Empties each day's pics and schedules but keeps the days themselves, so getDaySize is
	 * unchanged.
	 */
	public void ClearDayList() {
		for(int i = 0; i < mDays.size(); i++){
			DayObject day = mDays.get(i);
			day.ClearPicsAndSchedules();
		}
	}

	/**
	 * Replaces the list reference instead of appending; the caller's list becomes the one getDays
	 * returns.
	 */
	public void addDayList(List<DayObject> list) {
		this.mDays = list;
	}

}
