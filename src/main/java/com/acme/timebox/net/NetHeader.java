/*
 * Key and value of one request header, set in the constructor and only read afterwards.
 */
package com.acme.timebox.net;

/**
 * 请求头(键值对)
 */
public class NetHeader {
	private String key;
	private String value;

	public NetHeader(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
