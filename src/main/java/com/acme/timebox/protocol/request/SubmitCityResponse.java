/*
 * Holds a city reply: a city id, a coordinate pair and a day version string, all exposed through
 * plain getters and setters.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class SubmitCityResponse extends BaseResponse {
	private String cityid;
	/**
	 * Unset coordinates read as 0.0, so callers cannot tell an absent value from a real zero.
	 */
	private double gdgps_x;
	private double gdgps_y;

	private String day_version;

	public String getCityid() {
		return cityid;
	}

	public void setCityid(String cityid) {
		this.cityid = cityid;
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

	public String getDay_version() {
		return day_version;
	}

	public void setDay_version(String day_version) {
		this.day_version = day_version;
	}

}
