/*
 * Builds the JSON body for the footprint query from the action name, the stored login token and
 * the device fields inherited from BaseRequest. FootmarkManager posts the result of toString, so
 * the token is read at send time.
 */
package com.acme.timebox.myfootmark;

import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.utils.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FootmarkRequest extends BaseRequest {
    public FootmarkRequest() {
        setAction("myfootmark");
    }

    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {

            o.put("action", "myfootmark");

            // token ;
            o.put("token",
                    UserInfo.getToken(TimeBoxApplication.getInstance()));
            // 手机号码
            o.put("mobile", getMobile());

            // 系统
            o.put("os", getOS());

            o.put("simid", getSimId());

            // imei
            o.put("imei", getImei());

            // 手机型号
            o.put("model", getModel());

        } catch (JSONException e) {
            // A failed put is only logged. The object built so far is still returned, without the
            // keys that come after the failure.
            e.printStackTrace();
        }
        return o.toString();
    }

}
