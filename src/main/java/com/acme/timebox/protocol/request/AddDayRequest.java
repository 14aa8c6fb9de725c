/*
 * Builds the "addday" request. toString puts the DataDay's day_id, stopping_id, stopping_name and
 * version, plus the token and device fields from BaseRequest, into the JSON string that is sent.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.protocol.data.DataDay;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDayRequest extends BaseRequest {
    private DataDay mDataDay;

    public AddDayRequest() {
        setAction("addday");
    }

    public DataDay getDataDay() {
        return mDataDay;
    }

    public void setDataDay(DataDay mDataDay) {
        this.mDataDay = mDataDay;
    }

    /**
     * setDataDay must be called first: a null DataDay throws NullPointerException, which the
     * JSONException catch does not cover. Each call also prints the JSON to standard output.
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("action", getAction());
            object.put("day_id", getDataDay().getDay_id());
            object.put("stopping_id", getDataDay().getStopping_id());
            object.put("stopping_name", getDataDay().getStopping_name());
            object.put("version", getDataDay().getVersion());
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
