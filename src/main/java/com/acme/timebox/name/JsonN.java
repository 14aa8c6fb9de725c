/*
 * Builds a Name from the JSON "nikename" field; on any parse error it returns that Name unset,
 * never null.
 */
package com.acme.timebox.name;

import org.json.JSONObject;

public class JsonN {
	public static Name GetName(String jsonString) {
		Name nickname = new Name();
		try {
			JSONObject jobj = new JSONObject(jsonString);

			nickname.setName(jobj.getString("nikename"));
		} catch (Exception e) {

		}
		return nickname;
	}
}
