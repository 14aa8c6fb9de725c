/*
 * Serializable summary of a public plan or travel note for listing. Every field is a string,
 * including counts and distances, so callers parse any numbers they need and must handle null.
 */
package com.acme.timebox.protocol.data;

import java.io.Serializable;

/** 公开的计划/游记 */
public class DataPublic implements Serializable {
	private String name;
	private String author;
	/**
	 * A string here, unlike the int day of DataPlan, so "5" needs Integer.parseInt before any
	 * arithmetic.
	 */
	private String days;
	private String departtime;
	private String pic_url;
	/**
	 * View count as text; it stays null until set.
	 */
	private String viewsum;
	private String previewurl;
	/**
	 * Distance as text; no unit is fixed by this class.
	 */
	private String traveldistance;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	public String getDeparttime() {
		return departtime;
	}

	public void setDeparttime(String departtime) {
		this.departtime = departtime;
	}

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public String getViewsum() {
		return viewsum;
	}

	public void setViewsum(String viewsum) {
		this.viewsum = viewsum;
	}

	public String getPreviewurl() {
		return previewurl;
	}

	public void setPreviewurl(String previewurl) {
		this.previewurl = previewurl;
	}

	public String getTraveldistance() {
		return traveldistance;
	}

	public void setTraveldistance(String traveldistance) {
		this.traveldistance = traveldistance;
	}
}
