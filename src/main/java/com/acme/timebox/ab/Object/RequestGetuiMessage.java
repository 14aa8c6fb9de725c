/*
 * Builds the request that asks for one message by its id, and can also fill the id, title and info
 * from a JSON object. toJson reads only mMsgId, so a title or info set here is never sent.
 */
package com.acme.timebox.ab.Object;

import com.acme.timebox.ab.util.AbJsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestGetuiMessage extends CommonRequestObject {

    private String mMsgId;
    private String mMsgTitle;
    private String mMsgInfo;

    public RequestGetuiMessage () {
        super();
    }

    public void setMsgId(String mMsgId) {
        this.mMsgId = mMsgId;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public void setMsgTitle(String mMsgTitle) {
        this.mMsgTitle = mMsgTitle;
    }

    public String getMsgTitle() {
        return mMsgTitle;
    }

    public void setMsgInfo(String mMsgInfo) {
        this.mMsgInfo = mMsgInfo;
    }

    public String getMsgInfo() {
        return mMsgInfo;
    }

    /**
     * A key is read only when it is present, so a missing key leaves its field at its current
     * value, which is null on a new object.
     */
    public void toObject(JSONObject jsonObject) {
        if (jsonObject.has("msgid"))
            this.mMsgId = AbJsonUtil.getString(jsonObject,"msgid","");
        if (jsonObject.has("message_title"))
            this.mMsgTitle = AbJsonUtil.getString(jsonObject,"message_title","");
        if (jsonObject.has("message_info"))
            this.mMsgInfo = AbJsonUtil.getString(jsonObject,"message_info","");
    }

    @Override
    public void toJson(JSONObject jsonObject) throws JSONException {
        super.toJson(jsonObject);

        // After the base keys it adds only action and msgid, and msgid may be null if it was never
        // set.
        jsonObject.put("action", "getmsginfo");
        jsonObject.put("msgid", mMsgId);
    }

}
