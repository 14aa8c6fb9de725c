/*
 * Carries the day_id and version returned for an added day, alongside the common fields of
 * BaseResponse.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class AddDayResponse extends BaseResponse{
	private String day_id;
	private String version;

	public String getDay_id() {
		return day_id;
	}
	public void setDay_id(String day_id) {
		this.day_id = day_id;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}

}
