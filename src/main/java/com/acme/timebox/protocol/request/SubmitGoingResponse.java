/*
 * Carries a single going id string, which stays null until setGoingid is called.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class SubmitGoingResponse extends BaseResponse {
	private String goingid;

	public String getGoingid() {
		return goingid;
	}

	public void setGoingid(String goingid) {
		this.goingid = goingid;
	}
}
