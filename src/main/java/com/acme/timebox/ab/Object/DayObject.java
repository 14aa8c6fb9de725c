/*
 * Describes one day of an album. Its ids, title and date map to the album_day table, while its
 * photos and schedules travel only in JSON. toObject rebuilds the photo list with an add-photo
 * placeholder at index 0, toUploadObject rebuilds it without one, and toJson writes both lists
 * back along with the request fields inherited from BaseRequestObject. getPics, setPics and
 * addPics share lists by reference, so clearing one affects callers holding the same list.
 */
package com.acme.timebox.ab.Object;

import com.acme.timebox.ab.db.orm.annotation.Column;
import com.acme.timebox.ab.db.orm.annotation.Id;
import com.acme.timebox.ab.db.orm.annotation.Table;
import com.acme.timebox.ab.util.AbJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "album_day")
public class DayObject extends BaseRequestObject {
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_GOING_ID = "going_id";
	public static final String COLUMN_DAY_ID = "day_id";
	public static final String COLUMN_DAY_TITLE = "day_title";
	public static final String COLUMN_DAY_DATE = "day_date";
	
	@Column(name=COLUMN_ID)
	@Id
	private int mId;
	@Column(name=COLUMN_DAY_ID)
	private String mDayId = "";
	/**
	 * This field is separate from BaseRequestObject's private going id; the overridden accessors
	 * below read and write only this one.
	 */
	@Column(name=COLUMN_GOING_ID)
	private String mGoingId = "";
	@Column(name=COLUMN_DAY_TITLE)
	private String mDayTitle = "";
	@Column(name=COLUMN_DAY_DATE)
	private String mDayDate = "";
	/**
	 * Neither list maps to a column; they are filled through toObject, toUploadObject, addPics and
	 * setPics.
	 */
	private List<BasePhotoObject> mPics = new ArrayList<BasePhotoObject>();
	private List<ScheduleObject> mSchedules = new ArrayList<ScheduleObject>();
	
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return mId;
	}
	
	/**
	 * @param goingId the goingId to set
	 */
	@Override
	public void setGoingId(String goingId) {
		this.mGoingId = goingId;
	}

	/**
	 * @return the goingId
	 */
	@Override
	public String getGoingId() {
		return mGoingId;
	}
	
	/**
	 * @param dayId the dayId to set
	 */
	public void setDayId(String dayId) {
		this.mDayId = dayId;
	}

	/**
	 * @return the dayId
	 */
	public String getDayId() {
		return mDayId;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.mDayTitle = title;
	}

	/**
	 * @return the title
	 */
	public String getDayTitle() {
		return mDayTitle;
	}
	
	/**
	 * @param dayDate the dayDate to set
	 */
	public void setDayDate(String dayDate) {
		this.mDayDate = dayDate;
	}

	/**
	 * @return the dayDate
	 */
	public String getDayDate() {
		return mDayDate;
	}
	
	/**
	 * @return the pics
	 */
	public List<BasePhotoObject> getPics() {
		return mPics;
	}

	/**
	 * @param photos the pics to add
	 */
	public void addPics(List<BasePhotoObject> photos) {
		// Appends after any existing entries, including the index-0 placeholder that toObject
		// inserts.
		this.mPics.addAll(photos);
	}
	
	/**
	 * @return the schedule at the given position
	 */
	public ScheduleObject getSchedule(int pos) {
		// Throws IndexOutOfBoundsException when pos is outside 0 to size-1; schedules enter only
		// through toObject or toUploadObject.
		return mSchedules.get(pos);
	}
	
	/**
	 * The superclass first writes the common fields, action and going_id. The pics and schedule
	 * arrays are always written, as empty arrays when the lists are empty. A placeholder photo
	 * from toObject is written too, as an entry of empty strings.
	 */
	@Override
	public void toJson(JSONObject jObject) throws JSONException {
		super.toJson(jObject);
		jObject.put("day_id", mDayId);
		jObject.put("day_title", mDayTitle);
		jObject.put("day_date", mDayDate);
		JSONArray photoJSONArray = new JSONArray();
		if(mPics.size() > 0){
			for (int i = 0; i < mPics.size(); i++) {
				BasePhotoObject photo = mPics.get(i);
				JSONObject photoJSONOObject = new JSONObject();
				photo.toJson(photoJSONOObject);

				photoJSONArray.put(photoJSONOObject);
			}
		}	
		jObject.put("pics", photoJSONArray);
		
		JSONArray scheduleJSONArray = new JSONArray();
		if(mSchedules.size() > 0){
			for (int i = 0; i < mSchedules.size(); i++) {
				ScheduleObject schedule = mSchedules.get(i);
				JSONObject scheduleJSONOObject = new JSONObject();
				schedule.toJson(scheduleJSONOObject);
				
				scheduleJSONArray.put(scheduleJSONOObject);
			}		
		}	
		jObject.put("schedule", scheduleJSONArray);
	}
	
	/**
	 * The superclass is not called, so action and going id are not read here; DaysResponseObject
	 * sets the going id before calling this. day_id is parsed before pics because each new photo
	 * copies mDayId.
	 */
	@Override
	public void toObject(JSONObject jObject) throws JSONException {
		if (jObject.has("day_id")) {
			mDayId = AbJsonUtil.getString(jObject, "day_id", "");
		}
		if (jObject.has("day_title")) {
			mDayTitle = AbJsonUtil.getString(jObject, "day_title", "");
		}	
		if (jObject.has("day_date")) {
			mDayDate = AbJsonUtil.getString(jObject, "day_date", "");
		}	
		// Whenever the key is present, mPics is rebuilt: a placeholder flagged isAddPhoto=1 goes
		// at index 0, followed by the parsed photos. A 3-element array gives 4 entries, and a null
		// from getJSONArray gives only the placeholder.
		if (jObject.has("pics")) {
			JSONArray photoJsonArray = AbJsonUtil.getJSONArray(jObject, "pics", null);
			mPics.clear();
			// the first entry is the "add photo" placeholder
			int count = 1;
			if(photoJsonArray != null){
				count = photoJsonArray.length() + 1;
			}
			for( int i = 0; i < count; i++){
				BasePhotoObject photoObject = new BasePhotoObject();
				photoObject.setDayId(mDayId);
				if(i > 0){
					// i-1 maps the list position back to the array index, because position 0 holds
					// the placeholder.
					photoObject.toObject(photoJsonArray.getJSONObject(i -1));
				}else{
					photoObject.setIsAddPhoto(1);
				}
				mPics.add(photoObject);
			}
		}
		// Schedules are replaced only when the array has at least one element; an empty or null
		// array keeps the previous list.
		if (jObject.has("schedule")) {
			JSONArray scheduleJsonArray = AbJsonUtil.getJSONArray(jObject, "schedule", null);
			if(scheduleJsonArray != null){
				int count = scheduleJsonArray.length();
				if(count > 0){
					mSchedules.clear();
					for( int i = 0; i < count; i++){
						ScheduleObject scheduleObject = new ScheduleObject();
						scheduleObject.toObject(scheduleJsonArray.getJSONObject(i));
						mSchedules.add(scheduleObject);
					}	
				}
				
			}
				
		}
	}

	/**
	 * Empties the current list object before keeping a different one, so a list obtained earlier
	 * from getPics is left empty unless it is the one passed in. The argument is kept by reference.
	 */
	public void setPics(List<BasePhotoObject> list) {
		if (list != mPics) {
			mPics.clear();
		}
		mPics = list;
	}

	/**
	 * Works like toObject, except no placeholder photo is inserted. An empty pics array clears
	 * mPics, while a null array leaves it as it was.
	 */
	public void toUploadObject(JSONObject jObject) throws JSONException {
		if (jObject.has("day_id")) {
			mDayId = AbJsonUtil.getString(jObject, "day_id", "");
		}
		if (jObject.has("day_title")) {
			mDayTitle = AbJsonUtil.getString(jObject, "day_title", "");
		}	
		if (jObject.has("day_date")) {
			mDayDate = AbJsonUtil.getString(jObject, "day_date", "");
		}	
		if (jObject.has("pics")) {
			JSONArray photoJsonArray = AbJsonUtil.getJSONArray(jObject, "pics", null);
			if(photoJsonArray != null){
				int count = photoJsonArray.length();
				mPics.clear();
				for( int i = 0; i < count; i++){
					BasePhotoObject photoObject = new BasePhotoObject();
					photoObject.setDayId(mDayId);
					if(photoJsonArray.length() !=0){
						photoObject.toObject(photoJsonArray.getJSONObject(i));
					}
					mPics.add(photoObject);
				}
				
			}
				
		}
		if (jObject.has("schedule")) {
			JSONArray scheduleJsonArray = AbJsonUtil.getJSONArray(jObject, "schedule", null);
			if(scheduleJsonArray != null){
				int count = scheduleJsonArray.length();
				if(count > 0){
					mSchedules.clear();
					for( int i = 0; i < count; i++){
						ScheduleObject scheduleObject = new ScheduleObject();
						scheduleObject.toObject(scheduleJsonArray.getJSONObject(i));
						mSchedules.add(scheduleObject);
					}	
				}
				
			}
				
		}
	}

	/**
	 * Clears both lists in place, so a list obtained earlier through getPics is emptied as well.
	 */
	public void ClearPicsAndSchedules() {
		mPics.clear();
		mSchedules.clear();
	}
	
}
