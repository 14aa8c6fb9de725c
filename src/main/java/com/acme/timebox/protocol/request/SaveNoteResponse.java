/*
 * Holds the savenote reply: the note id and version, a short preview text and the attachment list.
 * Each is stored and returned unchanged by its getter and setter.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataFile;

import java.util.ArrayList;

public class SaveNoteResponse extends BaseResponse {

	private String note_id;// <!--笔记ID-->
	private String note_version;// <!--笔记版本-->
	private String note_shorttext;// <!--笔记预览文字-->
	/**
	 * Null when not set, so callers should check before iterating; the setter keeps the list it is
	 * given rather than a copy.
	 */
	private ArrayList<DataFile> files;// <!--附件列表-->

	public String getNote_shorttext() {
		return note_shorttext;
	}

	public void setNote_shorttext(String note_shorttext) {
		this.note_shorttext = note_shorttext;
	}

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

	public ArrayList<DataFile> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<DataFile> files) {
		this.files = files;
	}

}
