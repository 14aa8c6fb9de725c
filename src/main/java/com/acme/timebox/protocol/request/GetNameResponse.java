/*
 * Carries the nikename field returned by the server, alongside the BaseResponse fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class GetNameResponse extends BaseResponse {
	private String nikename;

	public String getNikename() {
		return nikename;
	}

	public void setNikename(String nikename) {
		this.nikename = nikename;
	}

}
