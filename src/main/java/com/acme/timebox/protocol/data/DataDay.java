/*
 * Serializable bean for one day of a plan. It holds the day's identifiers, owning plan ID,
 * ordering, fold state, a named stop with two coordinates, and the day's note and schedule lists.
 * Every accessor reads or writes one field directly; nothing is checked or derived.
 */
package com.acme.timebox.protocol.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialisation of a day also writes the notes and schedule lists it references, so their
 * element objects must be serializable whenever the lists are non-null and non-empty.
 */
public class DataDay implements Serializable{
	/**
	 * The id, uid_day_id and day_id fields are stored independently; no setter keeps them
	 * consistent with one another.
	 */
	private String id;	
	private String uid_day_id;
	private String day_id;
	private String version;
	private int flag;
	private String planid;
	private int folded;
	/**
	 * Held as an int here, whereas DataFeelDay keeps day_order as a String, so a value passed
	 * between the two needs converting.
	 */
	private int day_order;
	private String stopping_id;
	private String stopping_name;
	/**
	 * Both coordinates are primitives, so an unset position reads as 0.0 rather than as missing.
	 */
	private double gdgps_x;
	private double gdgps_y;

	/**
	 * Both lists are null until set.
	 */
	private ArrayList<DataNote> notes;

	private ArrayList<DataSchedule> schedule;

	public String getUid_day_id() {
		return uid_day_id;
	}

	public void setUid_day_id(String uid_day_id) {
		this.uid_day_id = uid_day_id;
	}

	public String getPlanid() {
		return planid;
	}

	public void setPlanid(String planid) {
		this.planid = planid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getFolded() {
		return folded;
	}

	public void setFolded(int folded) {
		this.folded = folded;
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

	/**
	 * Returns the stored list itself, so changes made through it alter this day.
	 */
	public ArrayList<DataNote> getNotes() {
		return notes;
	}

	public void setNotes(ArrayList<DataNote> notes) {
		this.notes = notes;
	}

	public ArrayList<DataSchedule> getSchedule() {
		return schedule;
	}

	public void setSchedule(ArrayList<DataSchedule> schedule) {
		this.schedule = schedule;
	}

	public String getDay_id() {
		return day_id;
	}

	public void setDay_id(String day_id) {
		this.day_id = day_id;
	}

	public int getDay_order() {
		return day_order;
	}

	public void setDay_order(int day_order) {
		this.day_order = day_order;
	}

	public String getStopping_id() {
		return stopping_id;
	}

	public void setStopping_id(String stopping_id) {
		this.stopping_id = stopping_id;
	}

	public String getStopping_name() {
		return stopping_name;
	}

	public void setStopping_name(String stopping_name) {
		this.stopping_name = stopping_name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
