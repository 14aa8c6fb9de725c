/*
 * Builds the "getnote" request. Of its three fields, only note_id is written by toString, together
 * with the token and device fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.protocol.data.DataNote;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNoteRequest extends BaseRequest {

    private String planid;

    public String getPlanid() {
        return planid;
    }

    public void setPlanid(String planid) {
        this.planid = planid;
    }

    private DataNote mDataNote;

    public DataNote getDataNote() {
        return mDataNote;
    }

    public void setDataNote(DataNote mDataNote) {
        this.mDataNote = mDataNote;
    }

    private String note_id;

    public String getNote_id() {
        return note_id;
    }

    public void setNote_id(String note_id) {
        this.note_id = note_id;
    }

    public GetNoteRequest() {
        setAction("getnote");
    }

    /**
     * setNote_id must be called for the id to be sent, since org.json removes a null value. planid
     * and the DataNote do not affect the output, which is also printed to standard output.
     */
    @Override
    public String toString() {

        JSONObject object = new JSONObject();
        try {
            object.put("action", getAction());
            object.put("note_id", getNote_id());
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
