/*
 * Holds a system avatar's image address and its code as plain settable fields.
 */
package com.acme.timebox.login.modle;

/** 系统头像: 图片地址和系统编码 */
public class HeaderIcon {
	private String url;
	private String syscode;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSyscode() {
		return syscode;
	}

	public void setSyscode(String syscode) {
		this.syscode = syscode;
	}
}
