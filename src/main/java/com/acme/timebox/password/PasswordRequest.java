/*
 * Carries the old and new password for a modifypwd call. toString turns them into the JSON body
 * that PasswordManager posts, together with the user's token from the application and
 * BaseRequest's device fields.
 */
package com.acme.timebox.password;

import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.utils.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordRequest extends BaseRequest {
	private String oldpwd;
	private String newpwd;

	public String getOldpwd() {
		return oldpwd;
	}

	public void setOldpwd(String oldpwd) {
		this.oldpwd = oldpwd;
	}

	public String getNewpwd() {
		return newpwd;
	}

	public void setNewpwd(String newpwd) {
		this.newpwd = newpwd;
	}

	public PasswordRequest() {
		setAction("modifypwd");
	}

	@Override
	public String toString() {
		JSONObject o = new JSONObject();
		try {
			// The action key is written literally, so the body says modifypwd even if setAction is
			// later given another value.
			o.put("action", "modifypwd");
			o.put("token", UserInfo.getToken(TimeBoxApplication.getInstance()));
			o.put("oldpwd", getOldpwd());
			o.put("newpwd", getNewpwd());
			o.put("mobile", getMobile());
			o.put("os", getOS());
			o.put("simid", getSimId());
			o.put("imei", getImei());
			o.put("model", getModel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o.toString();
	}
}
