package com.acme.timebox.net;

/**
 * 网络数据相关配置
 */
public class NetConfig {
	 public static final String HOST = System.getProperty("timebox.host", "http://203.0.113.10:8080");//根地址: the one setting for the backend address
	public static final String UPLOAD_URL = HOST + "/timebox/file/app/uploadfiles.do";//上传文件
	 public static final String GOING_URL = HOST +
	 "/timebox/going/app/interface.do";
	public static final String URL = HOST + "/timebox/plan/app/interface.do";
	public static final String APP_URL = HOST + "/timebox/app/interface.do";//主要的接口
}
