/*
 * Extends BaseResponse with one url string, stored and returned unchanged by its accessors.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class PreviewTravelResponse extends BaseResponse {
	private String url;// 预览地址

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
