/*
 * Holds the filters for the "getgoinglist" action and turns them into the JSON body that
 * GetPersonalPlanListManager posts. toString() writes type and sorttype from this object, the
 * current login token, and device fields from the inherited getters. Search and paging are fixed
 * in the output: empty search text, page index 0 and page count -1.
 */
package com.acme.timebox.mytravel;

import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.protocol.PlanListRequest;
import com.acme.timebox.utils.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取我的旅行列表请求
 */
public class GetPersonalPlanListRequest extends PlanListRequest
{
    public GetPersonalPlanListRequest()
    {
        super();
        setAction("getgoinglist");
    }

    /**
     * Serializes the request as JSON. If a put throws JSONException, the stack trace is printed
     * and the fields added up to that point are still returned.
     */
    public String toString()
    {
        JSONObject json = new JSONObject();
        try {
            json .put("action", "getgoinglist");
            json .put("searchtext", "");
            json .put("pageindex", 0);
            json .put("pagecount", -1);
            json .put("type", getType());
            json .put("sorttype", getSorttype());
            // The token is read from the application context each time the body is built, so it
            // reflects the login at send time.
            json .put("token", UserInfo.getToken(TimeBoxApplication.getInstance()));
            json.put("mobile", getMobile());
            json.put("os", getOS());
            json.put("simid", getSimId());
            json.put("imei", getImei());
            json.put("model", getModel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    /**
     * Sent as the "type" field. PersonalGirdFragment fills it from its media type, which defaults
     * to 1.
     */
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public int getSorttype() {
        return sorttype;
    }
    public void setSorttype(int sorttype) {
        this.sorttype = sorttype;
    }

    public int getMediatype() {
        return mediatype;
    }
    public void setMediatype(int mediatype) {
        this.mediatype = mediatype;
    }

    public String getGps_x() {
        // Falls back to "0.000" when no coordinate has been set, and the same holds for getGps_y.
        return gps_x == null ? "0.000" : gps_x;
    }
    public void setGps_x(String gps_x) {
        this.gps_x = gps_x;
    }
    public String getGps_y() {
        return gps_y == null ? "0.000" : gps_y;
    }
    public void setGps_y(String gps_y) {
        this.gps_y = gps_y;
    }

    private int type;
    private int sorttype;
    private int mediatype;
    private String gps_x;
    private String gps_y;

}
