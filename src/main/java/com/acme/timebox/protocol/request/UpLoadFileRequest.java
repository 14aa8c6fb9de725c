/*
 * Builds the "uploadfile" request body for one slice of a file upload. The file's id, name, owner,
 * sizes, slice count, slice number, slice offset and md5 are all read from the attached DataFile.
 * They are followed by the token and device fields from BaseRequest.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.protocol.data.DataFile;

import org.json.JSONException;
import org.json.JSONObject;

public class UpLoadFileRequest extends BaseRequest {

	/**
	 * Must be set before toString is called, since every file field is read through getDataFile().
	 */
	private DataFile mDataFile;

	public UpLoadFileRequest() {
		super();
		setAction("uploadfile");
	}

	public DataFile getDataFile() {
		return mDataFile;
	}

	public void setDataFile(DataFile dataFile) {
		this.mDataFile = dataFile;
	}

	public String toString() {
		JSONObject jsonReqbody = new JSONObject();
		try {
			jsonReqbody.put("action", getAction());
			// Values are read from the DataFile at call time, so changing that object between
			// calls changes the next body.
			jsonReqbody.put("fileid", getDataFile().getFileid());
			jsonReqbody.put("filename", getDataFile().getFilename());
			jsonReqbody.put("ownertype", getDataFile().getOwnertype());
			jsonReqbody.put("ownerid", getDataFile().getOwnerid());
			jsonReqbody.put("filesize", getDataFile().getFilesize());
			jsonReqbody.put("datasize", getDataFile().getDatasize());
			jsonReqbody.put("slices", getDataFile().getSlices());
			jsonReqbody.put("sliceno", getDataFile().getSliceno());
			jsonReqbody.put("sliceoffset", getDataFile().getSliceoffset());
			jsonReqbody.put("md5", getDataFile().getMd5());

			jsonReqbody.put("token", getToken());
			jsonReqbody.put("os", getOS());
			jsonReqbody.put("simid", getSimId());
			jsonReqbody.put("imei", getImei());
			jsonReqbody.put("model", getModel());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		System.out.println(jsonReqbody.toString());
		return jsonReqbody.toString();
	}
}
