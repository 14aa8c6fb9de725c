/*
 * Holds one message record parsed from a JSON response. toObject lets the base class read its keys
 * first, then copies each message key that is present into the matching field, and the setters and
 * getters only store and return values. A field keeps its start value when the response leaves out
 * its key: null for the strings, -1 for the type and 0 for the expiry flag.
 */
package com.acme.timebox.ab.Object;

import com.acme.timebox.ab.util.AbJsonUtil;
import com.acme.timebox.ab.util.AbStrUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseGetuiMessage extends BaseResponseObject {

    private String mMsgId = null;
    /**
     * Stays -1 unless message_type is present, and -1 is also the fallback passed to getInt.
     */
    private int mMsgType = -1;
    private String mMsgTitle = null;
    private String mMsgInfo = null;
    private String mMsgOid = null;
    private String mMsgSubid = null;
    private String mCreateDate = null;
    private String mViewStatus = null;
    private int mIsexpired = 0;

    public ResponseGetuiMessage() {
        super();
    }

    public void setMsgId(String mMsgId) {
        this.mMsgId = mMsgId;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public void setMsgType(int mMsgType) {
        this.mMsgType = mMsgType;
    }

    public int getMsgType() {
        return mMsgType;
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

    public void setMsgOid(String mMsgOid) {
        this.mMsgOid = mMsgOid;
    }

    public String getMsgOid() {
        return mMsgOid;
    }

    public void setMsgSubid(String mMsgSubid) {
        this.mMsgSubid = mMsgSubid;
    }

    public String getMsgSubid() {
        return mMsgSubid;
    }

    public void setCreateDate(String mCreateDate) {
        this.mCreateDate = mCreateDate;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public void setViewStatus(String mViewStatus) {
        this.mViewStatus = mViewStatus;
    }

    public String getViewStatus() {
        return mViewStatus;
    }

    public void setIsexpired(int mIsexpired) {
        this.mIsexpired = mIsexpired;
    }

    public int getIsexpired() {
        return mIsexpired;
    }

    @Override
    public void toObject(JSONObject jsonObject) throws JSONException {
        // Base fields are parsed first from the same JSON object, and then the message keys below.
        super.toObject(jsonObject);

        // Each has check guards its assignment, so a missing key keeps the field's current value
        // and the "" fallback is never used for it.
        if (jsonObject.has("message_id"))
            this.mMsgId = AbJsonUtil.getString(jsonObject,"message_id","");
        if (jsonObject.has("message_type"))
            this.mMsgType = AbJsonUtil.getInt(jsonObject,"message_type",-1);
        if (jsonObject.has("message_title"))
            this.mMsgTitle = AbJsonUtil.getString(jsonObject,"message_title","");
        if (jsonObject.has("message_info"))
            this.mMsgInfo = AbJsonUtil.getString(jsonObject,"message_info","");
        if (jsonObject.has("message_oid"))
            this.mMsgOid = AbJsonUtil.getString(jsonObject,"message_oid","");
        if (jsonObject.has("message_subid"))
            this.mMsgSubid = AbJsonUtil.getString(jsonObject,"message_subid","");
        if (jsonObject.has("create_date"))
            this.mCreateDate = AbJsonUtil.getString(jsonObject,"create_date","");
        // Read as a string and then parsed. "1" gives 1, an empty value keeps the current
        // mIsexpired, and non-numeric text makes Integer.parseInt throw NumberFormatException out
        // of toObject.
        if (jsonObject.has("isexpired")){
            String isExpireString = AbJsonUtil.getString(jsonObject,"isexpired","");
            if (!AbStrUtil.isEmpty(isExpireString))
                this.mIsexpired = Integer.parseInt(isExpireString);
        }
        // Kept as raw text, unlike isexpired, and read after every other key.
        if (jsonObject.has("view_status"))
            this.mViewStatus = AbJsonUtil.getString(jsonObject,"view_status","");

    }

    public void print() {
    }

}
