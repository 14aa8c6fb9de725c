/*
 * Plain serializable record of a city or place, so it can travel in a Bundle or an Intent extra.
 * It holds tree links through cityid and citypid, a child count, a selectable flag, a coordinate
 * pair and an address. Most flags are strings, so compare them with equals, not ==.
 */
package com.acme.timebox.protocol.data;

import java.io.Serializable;

/** 城市/地点 */
public class DataCity implements Serializable {
	private String cityid;// 城市/地点id
	private String citypid;// 上级id, ""为根
	private String cityname;
	private String existsub;// "0"为叶子, 否则为下级个数
	private String allow_select;// "1"可选
	/**
	 * Coordinates default to 0.0 when unset, which cannot be told apart from a real zero.
	 */
	private double gdgps_x;
	private double gdgps_y;
	private String addr;
	/**
	 * Has a setter but no getter in this class.
	 */
	private String version;

	public String getCityid() {
		return cityid;
	}

	public void setCityid(String cityid) {
		this.cityid = cityid;
	}

	public String getCitypid() {
		return citypid;
	}

	public void setCitypid(String citypid) {
		this.citypid = citypid;
	}

	public String getCityname() {
		return cityname;
	}

	public void setCityname(String cityname) {
		this.cityname = cityname;
	}

	/**
	 * Returned as text, so test leaf status with "0".equals(getExistsub()); for example, "3" gives
	 * 3 after Integer.parseInt.
	 */
	public String getExistsub() {
		return existsub;
	}

	public void setExistsub(String existsub) {
		this.existsub = existsub;
	}

	/**
	 * Test with "1".equals(getAllow_select()); null or any other string means not selectable.
	 */
	public String getAllow_select() {
		return allow_select;
	}

	public void setAllow_select(String allow_select) {
		this.allow_select = allow_select;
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

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
