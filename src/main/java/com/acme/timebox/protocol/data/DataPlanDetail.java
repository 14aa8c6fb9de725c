/*
 * Response entity for one plan's details. It extends BaseResponse with preview and cover URLs, a
 * file status, author name and head image, plan-level notes and the ordered list of days. The
 * accessors only store and return these values.
 */
package com.acme.timebox.protocol.data;

import com.acme.timebox.protocol.BaseResponse;

import java.util.ArrayList;

/** 计划详情返回实体 */
public class DataPlanDetail extends BaseResponse {
	private String previewurl;
	private String file_status;
	private String plancoverpic;
	private String headimg;
	private String author;
	/**
	 * Notes held here are separate from the notes inside each DataDay; nothing links or
	 * deduplicates the two.
	 */
	private ArrayList<DataNote> notes;
	/**
	 * Keeps the order the days were set in; each day also carries its own day_order, and no
	 * accessor re-sorts the list by it.
	 */
	private ArrayList<DataDay> days;

	public String getPreviewurl() {
		return previewurl;
	}

	public void setPreviewurl(String previewurl) {
		this.previewurl = previewurl;
	}

	public String getFile_status() {
		return file_status;
	}

	public void setFile_status(String file_status) {
		this.file_status = file_status;
	}

	public String getPlancoverpic() {
		return plancoverpic;
	}

	public void setPlancoverpic(String plancoverpic) {
		this.plancoverpic = plancoverpic;
	}

	public String getHeadimg() {
		return headimg;
	}

	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public ArrayList<DataNote> getNotes() {
		return notes;
	}

	public void setNotes(ArrayList<DataNote> notes) {
		this.notes = notes;
	}

	/**
	 * Returns the stored list, not a copy.
	 */
	public ArrayList<DataDay> getDays() {
		return days;
	}

	public void setDays(ArrayList<DataDay> days) {
		this.days = days;
	}

}
