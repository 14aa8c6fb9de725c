/*
 * Builds a Password from the oldpwd and newpwd keys of a JSON string; any parse error or missing
 * key leaves the remaining fields unset.
 */
package com.acme.timebox.password;

import org.json.JSONObject;

public class JsonP {
	public static Password getPassword(String jsonString) {
		Password pwd = new Password();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			pwd.setOldpwd(jsonObject.getString("oldpwd"));
			pwd.setNewpwd(jsonObject.getString("newpwd"));
		} catch (Exception e) {			
		}
		return pwd;
	}
}
