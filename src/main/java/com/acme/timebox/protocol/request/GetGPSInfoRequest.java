/*
 * Builds the "getgpsinfo" request; toString sends lasttime, goingid and the inherited mobile
 * alongside the token and device fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.protocol.data.DataPlan;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGPSInfoRequest extends BaseRequest {
    private DataPlan mDataPlan;

    public DataPlan getDataPlan() {
        return mDataPlan;
    }

    public void setDataPlan(DataPlan mDataPlan) {
        this.mDataPlan = mDataPlan;
    }

    private String goingid;
    private String lasttime;

    public String getGoingid() {
        return goingid;
    }

    public void setGoingid(String goingid) {
        this.goingid = goingid;
    }

    public String getLasttime() {
        return lasttime;
    }

    public void setLasttime(String lasttime) {
        this.lasttime = lasttime;
    }

    public GetGPSInfoRequest() {
        setAction("getgpsinfo");
    }

    /**
     * lasttime and goingid are omitted from the output while null, because org.json removes keys
     * put with a null value. The JSON is also printed to standard output.
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("action", getAction());
            object.put("lasttime", getLasttime());
            object.put("goingid", getGoingid());
            object.put("mobile", getMobile());
            object.put("token", getToken());
            object.put("os", getOS());
            object.put("simid", getSimId());
            object.put("imei", getImei());
            object.put("model", getModel());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(object.toString());
        return object.toString();
    }

}
