/*
 * Serializable record of one spot on one day of a plan, keyed by its own id and linked to planid
 * and day_id. It carries type codes, a display order within the day, name, code, picture, version,
 * coordinates, a folded state, a flag, and an attached list of notes. Serializing a schedule also
 * writes its notes.
 */
package com.acme.timebox.protocol.data;

import java.io.Serializable;
import java.util.ArrayList;

/** 一天中的一个景点 */
public class DataSchedule implements Serializable {
	/**
	 * Local id of this entry, separate from s_id, which identifies the spot itself.
	 */
	private String id;
	private String planid;
	private String day_id;
	private String s_id;
	private int s_type;
	private int s_order;// 同一天内的顺序
	private String s_name;
	private String s_code;
	private int d_type;
	private String url;// 默认图片
	private String version;
	private double gdgps_x;
	private double gdgps_y;
	/**
	 * An int state that reads 0 until set.
	 */
	private int folded;
	private int flag;
	/**
	 * Writing a schedule through Java serialization also writes this list, so every DataNote in it
	 * must be serializable.
	 */
	private ArrayList<DataNote> notes;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPlanid() {
		return planid;
	}

	public void setPlanid(String planid) {
		this.planid = planid;
	}

	public String getDay_id() {
		return day_id;
	}

	public void setDay_id(String day_id) {
		this.day_id = day_id;
	}

	public String getS_id() {
		return s_id;
	}

	public void setS_id(String s_id) {
		this.s_id = s_id;
	}

	public int getS_type() {
		return s_type;
	}

	public void setS_type(int s_type) {
		this.s_type = s_type;
	}

	public int getS_order() {
		return s_order;
	}

	/**
	 * Orders entries only within one day_id; entries from different days are not comparable by
	 * this value.
	 */
	public void setS_order(int s_order) {
		this.s_order = s_order;
	}

	public String getS_name() {
		return s_name;
	}

	public void setS_name(String s_name) {
		this.s_name = s_name;
	}

	public String getS_code() {
		return s_code;
	}

	public void setS_code(String s_code) {
		this.s_code = s_code;
	}

	public int getD_type() {
		return d_type;
	}

	public void setD_type(int d_type) {
		this.d_type = d_type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public double getGdgps_x() {
		return gdgps_x;
	}

	public void setGdgps_x(double gdgps_x) {
		this.gdgps_x = gdgps_x;
	}

	public double getGdgps_y() {
		return gdgps_y;
	}

	public void setGdgps_y(double gdgps_y) {
		this.gdgps_y = gdgps_y;
	}

	public int getFolded() {
		return folded;
	}

	public void setFolded(int folded) {
		this.folded = folded;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	/**
	 * Returns the stored list itself, so changes made through it change this schedule.
	 */
	public ArrayList<DataNote> getNotes() {
		return notes;
	}

	/**
	 * Keeps the given list reference without copying it; null is accepted.
	 */
	public void setNotes(ArrayList<DataNote> notes) {
		this.notes = notes;
	}
}
