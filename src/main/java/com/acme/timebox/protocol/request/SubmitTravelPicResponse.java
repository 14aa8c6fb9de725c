/*
 * Extends BaseResponse with one file_id string; the accessors keep the field's underscore in their
 * names.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class SubmitTravelPicResponse extends BaseResponse {
	private String file_id;

	public String getFile_id() {
		return file_id;
	}

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}
}
