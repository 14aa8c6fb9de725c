/*
 * Serializable holder for one picture in a travel note: its name, ids, full and thumbnail
 * addresses, and caption. Every field is a string that stays null until set.
 */
package com.acme.timebox.protocol.data;

import java.io.Serializable;

/** 游记中的一张图片 */
public class DataFeelPic implements Serializable {
	private String filename;
	private String file_id;
	/**
	 * file_url and filebref_url are independent fields; nothing here derives one from the other,
	 * so each must be set.
	 */
	private String file_url;
	private String filebref_url;// 缩略图
	private String feeltext;// 图片说明

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFile_id() {
		return file_id;
	}

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}

	public String getFile_url() {
		return file_url;
	}

	public void setFile_url(String file_url) {
		this.file_url = file_url;
	}

	public String getFilebref_url() {
		return filebref_url;
	}

	public void setFilebref_url(String filebref_url) {
		this.filebref_url = filebref_url;
	}

	public String getFeeltext() {
		return feeltext;
	}

	public void setFeeltext(String feeltext) {
		this.feeltext = feeltext;
	}
}
