package com.acme.timebox.login.modle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** 登录过的用户: 手机号, 密码, 头像地址 */
public class SimpleUserHistory {
	private String phone;
	private String password;
	private String iconUrl;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * This user as a JSON object {"iconUrl","password","phone"}; its toString() is the JSON text.
	 * UserHistoryProviderImp adds it to the stored JSON array and reads the entries back as
	 * objects (getJSONObject, parseArray), so it must not be a JSON string value.
	 */
	public JSONObject toJsonString() {
		return (JSONObject) JSON.toJSON(this);
	}
}
