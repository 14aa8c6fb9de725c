/*
 * Picks the server address used by HttpUtil; the test and live addresses both come from
 * NetConfig.APP_URL.
 */
package com.acme.timebox.net.http;

import com.acme.timebox.net.NetConfig;
public class Config {
	
	public static final boolean isTestModle = true;
	
	//正式地址
	public static final String host = NetConfig.APP_URL;
	
	//测试地址
	public static final String host_test = NetConfig.APP_URL;

}
