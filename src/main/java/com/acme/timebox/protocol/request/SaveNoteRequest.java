/*
 * Builds the savenote request from one DataNote. toString copies the note's id, text, version,
 * owner and type fields, turns its attachment list into a JSON array of id and name pairs, and
 * adds the action, token and device fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.protocol.data.DataFile;
import com.acme.timebox.protocol.data.DataNote;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveNoteRequest extends BaseRequest {

	private DataNote mDataNote;
	public SaveNoteRequest() {
		setAction("savenote");
	}
	
	public DataNote getDataNote() {
		return mDataNote;
	}

	public void setDataNote(DataNote mDataNote) {
		this.mDataNote = mDataNote;
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			// setDataNote must be called first: with no note, getDataNote returns null and this
			// call throws a NullPointerException, which the JSONException handler does not catch.
			object.put("action", getAction());
			object.put("note_id", getDataNote().getNote_id());
			object.put("note_info", getDataNote().getNote_info());
			object.put("note_version",getDataNote().getNote_version());
			object.put("owner_id", getDataNote().getOwner_id());
			object.put("owner_type", getDataNote().getOwner_type());
			object.put("note_type", getDataNote().getNote_type());
			// Built even when the note has no file list, so files is always sent, as an empty
			// array when the list is null.
			JSONArray array1 = new JSONArray();
			if (getDataNote().getFiles() != null) {
				for (int i = 0; i < getDataNote().getFiles().size(); i++) {
					DataFile file = getDataNote().getFiles().get(i);
					JSONObject tmp = new JSONObject();
					// Only the id and name of each attachment are sent. Two files give [{fileid,
					// filename}, {fileid, filename}] in list order.
					tmp.put("fileid", file.getFileid());
					tmp.put("filename", file.getFilename());
					array1.put(tmp);
				}
			}
			object.put("files", array1);
			object.put("token", getToken());
			object.put("os", getOS());
			object.put("simid", getSimId());
			object.put("imei", getImei());
			object.put("model", getModel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
}
