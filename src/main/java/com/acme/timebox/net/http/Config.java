package com.acme.timebox.net.http;

public class Config {
	
	public static final boolean isTestModle = true;
	
	//正式地址
	public static final String host = "http://203.0.113.10:8080/timebox/app/interface.do";
	
	//测试地址
	public static final String host_test = "http://203.0.113.10:8080/timebox/app/interface.do";

}
