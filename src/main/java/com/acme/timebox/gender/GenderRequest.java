/*
 * Builds the JSON body for a gender submission from the chosen gender, the stored user token and
 * device fields inherited from BaseRequest.
 */
package com.acme.timebox.gender;

import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.utils.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GenderRequest extends BaseRequest {

    private String gender;

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    // A plain method, not a constructor; toString() writes the action itself.
    public void GenderRequest() {
        setAction("submitgender");
    }

    @Override
    public String toString() {

        JSONObject obj = new JSONObject();
        try {
            // The action is written here literally, so the body carries submitgender whether or
            // not GenderRequest() was ever called.
            obj.put("action", "submitgender");
            obj.put("gender", getGender());
            obj.put("token", UserInfo.getToken(TimeBoxApplication.getInstance()));
            obj.put("mobile", getMobile());
            obj.put("os", getOS());
            obj.put("simid", getSimId());
            obj.put("imei", getImei());
            obj.put("model", getModel());

        } catch (JSONException e) {
            // On a JSONException the keys already put are still serialised, which yields a partial
            // body.
            e.printStackTrace();
        }
        return obj.toString();
    }
}
