/*
 * Extends the base reply with one string field for a focus picture, stored and returned unchanged.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class GetViewSpotDetailResponse extends BaseResponse {
	private String s_pic;// 兴趣焦点图

	public String getS_pic() {
		return s_pic;
	}

	public void setS_pic(String s_pic) {
		this.s_pic = s_pic;
	}

}
