/*
 * Builds the "getmsginmsgcenter" query for a message type and oid with page index and count,
 * serialized by toString together with the token and device fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMsgInMsgCenterRequest extends BaseRequest {
    private String mMsgType;

    public String getMsgType() {
        return mMsgType;
    }

    /**
     * The value goes out under the key message_type.
     */
    public void setMsgType(String MsgType) {
        this.mMsgType = MsgType;
    }

    private String mOid;
    /**
     * Both ints default to 0 and are always written, while null message type or oid strings are
     * left out of the JSON.
     */
    private int mPageIndex;
    private int mPagecount;

    public GetMsgInMsgCenterRequest() {
        setAction("getmsginmsgcenter");
    }

    public String getOid() {
        return mOid;
    }

    public void setOid(String Oid) {
        this.mOid = Oid;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public void setPageIndex(int PageIndex) {
        this.mPageIndex = PageIndex;
    }

    public int getPagecount() {
        return mPagecount;
    }

    public void setPagecount(int Pagecount) {
        this.mPagecount = Pagecount;
    }

    /**
     * Each call prints the JSON to standard output before returning it.
     */
    @Override
    public String toString() {

        JSONObject object = new JSONObject();
        try {
            object.put("action", getAction());
            object.put("token", getToken());
            object.put("os", getOS());
            object.put("simid", getSimId());
            object.put("imei", getImei());
            object.put("model", getModel());
            object.put("message_type", getMsgType());
            object.put("oid", getOid());
            object.put("pageindex", getPageIndex());
            object.put("pagecount", getPagecount());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(object.toString());
        return object.toString();
    }
}
