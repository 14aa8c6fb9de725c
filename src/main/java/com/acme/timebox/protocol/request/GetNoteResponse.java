/*
 * Holds the fields of a note-fetch reply on top of BaseResponse: the note id, its version, its
 * content text and its attached files. Each is stored and returned unchanged by plain getters and
 * setters, with no checks or copying. Every field starts null until set, so a caller reading the
 * files list must allow for null.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataFile;

import java.util.ArrayList;

public class GetNoteResponse extends BaseResponse {

	private String note_id;// <!--笔记ID-->
	private String note_version;// <!--笔记版本-->
	private String note_info;// <!--笔记内容-->
	private ArrayList<DataFile> files;// <!--附件列表，完整列表-->

	public String getNote_id() {
		return note_id;
	}

	public void setNote_id(String note_id) {
		this.note_id = note_id;
	}

	public String getNote_version() {
		return note_version;
	}

	public void setNote_version(String note_version) {
		this.note_version = note_version;
	}

	public String getNote_info() {
		return note_info;
	}

	public void setNote_info(String note_info) {
		this.note_info = note_info;
	}

	public ArrayList<DataFile> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<DataFile> files) {
		this.files = files;
	}

}
