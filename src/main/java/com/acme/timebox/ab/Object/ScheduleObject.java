/*
 * Holds one schedule entry with an id, a title and a list of photo objects, and converts it to and
 * from JSON. Each photo is handled by BasePhotoObject's own toJson and toObject. toJson writes the
 * list under the key schedule, while toObject reads it from pics.
 */
package com.acme.timebox.ab.Object;

import com.acme.timebox.ab.util.AbJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleObject {

    private String mSId;
    private String mTitle;
    /**
     * Package-visible, and setPics stores the caller's list by reference, so changes to either one
     * show in both.
     */
    List<BasePhotoObject> mPics = new ArrayList<BasePhotoObject>();

    public ScheduleObject(){

    }

    public ScheduleObject(String sId, String title, List<BasePhotoObject> pics) {

    }

    public void setSId(String sId) {
        this.mSId = sId;
    }

    public String getSId() {
        return mSId;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setPics(List<BasePhotoObject> pics) {
        this.mPics = pics;
    }

    public List<BasePhotoObject> getPics() {
        return mPics;
    }

    public void toJson(JSONObject jsonObject) throws JSONException {

        jsonObject.put("s_id", mSId);
        jsonObject.put("title", mTitle);
        // An empty list writes no schedule key at all instead of an empty array.
        if (mPics.size() > 0) {
            JSONArray picsJSONOArray = new JSONArray();

            for (int i = 0 ; i < mPics.size(); i++){
               BasePhotoObject pic = mPics.get(i);
                JSONObject picJSONOObject = new JSONObject();
                pic.toJson(picJSONOObject);
               picsJSONOArray.put(picJSONOObject);
            }
            jsonObject.put("schedule", picsJSONOArray);
        }
    }

    public void toObject(JSONObject jsonObject) throws JSONException {
        mSId = AbJsonUtil.getString(jsonObject,"s_id","");
        mTitle = AbJsonUtil.getString(jsonObject,"title","");
        // The null fallback passed here is what the null check below covers.
        JSONArray picsJsonArray = AbJsonUtil.getJSONArray(jsonObject,"pics", null);
        // Old photos are cleared only when a non-empty array arrives. For example, an entry
        // holding two pics that parses JSON with an empty pics array still holds the same two.
        if (picsJsonArray != null && picsJsonArray.length() > 0){
            mPics.clear();
            for (int i = 0; i < picsJsonArray.length(); i++){
                BasePhotoObject pic = new BasePhotoObject();
                pic.toObject(picsJsonArray.getJSONObject(i));
                mPics.add(pic);
            }
        }
    }
}
