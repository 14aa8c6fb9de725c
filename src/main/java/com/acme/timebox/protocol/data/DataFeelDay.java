/*
 * Holds one day's written entry and its pictures, keyed by day_id and day_order, with plain
 * getters and setters.
 */
package com.acme.timebox.protocol.data;

import java.util.ArrayList;

public class DataFeelDay {
	private String day_order;
	private String day_id;
	/**
	 * The text starts non-null, but pics stays null until setPics is called.
	 */
	private String dayfeeltext = "";
	private ArrayList<DataFeelPic> pics;

	public String getDay_id() {
		return day_id;
	}

	public void setDay_id(String day_id) {
		this.day_id = day_id;
	}

	public String getDay_order() {
		return day_order;
	}

	public void setDay_order(String day_order) {
		this.day_order = day_order;
	}

	public String getDayfeeltext() {
		return dayfeeltext;
	}

	public void setDayfeeltext(String dayfeeltext) {
		this.dayfeeltext = dayfeeltext;
	}

	public ArrayList<DataFeelPic> getPics() {
		return pics;
	}

	public void setPics(ArrayList<DataFeelPic> pics) {
		this.pics = pics;
	}
}
