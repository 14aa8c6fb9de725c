/*
 * Base class for request entities that holds the action name plus the device and user fields every
 * request carries. Most fields start from fixed defaults and change only through setters. The
 * token and phone number are read from UserInfo through the application instance. Subclasses read
 * all fields through the getters when they build their JSON body in toString.
 */
package com.acme.timebox.protocol;

import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.utils.UserInfo;

/**
 * 请求基类
 * 
 */
public class BaseRequest {
	
	/** 动作 */
	private String mAction;
	
	/** 系统 */
	private String mOS = "android";
	
	/** 移动设备标示 */
	private String mImei = "9EED8237-7311-4C7B-9E98-C6631AE8FA4F";
	
	/** SIM卡标示 */
	private String mSimId = "";
	
	/** 机型 */
	private String mModel = "arm7";
	
	/** 用户手机号码 */
	private String mMobile = "";
	
	/** 令牌 */
	private String mToken = UserInfo.getToken(TimeBoxApplication.getInstance());

	/**
	 * Re-reads the phone number from UserInfo on every call and stores it, so a value passed to
	 * setMobile lasts only until the next getMobile call.
	 */
	public String getMobile() {
		mMobile = UserInfo.getUserPhone(TimeBoxApplication.getInstance());
		return mMobile;
	}

	public void setMobile(String mobile) {
		mMobile = mobile;
	}
	
	/** 动作 */
	public String getAction() {
		return mAction;
	}

	public void setAction(String action) {
		mAction = action;
	}

	/** 令牌 */
	public String getToken() {
		mToken = UserInfo.getToken(TimeBoxApplication.getInstance());
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	/** 系统 */
	public String getOS() {
		return mOS;
	}

	public void setOS(String oS) {
		mOS = oS;
	}

	/** 移动设备标示 */
	public String getImei() {
		return mImei;
	}

	public void setImei(String imei) {
		mImei = imei;
	}

	/** SIM卡标示 */
	public String getSimId() {
		return mSimId;
	}

	public void setSimId(String simId) {
		mSimId = simId;
	}

	/** 机型 */
	public String getModel() {
		return mModel;
	}

	public void setModel(String model) {
		mModel = model;
	}

}
