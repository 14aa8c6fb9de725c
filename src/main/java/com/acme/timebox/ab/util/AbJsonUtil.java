/*
 * Reads values from a JSONObject and falls back to a default instead of throwing JSONException.
 */
package com.acme.timebox.ab.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * json取值工具类: 取不到值时返回默认值.
 */
public class AbJsonUtil {

	/**
	 * 取整数值, 数字字符串也可.
	 */
	public static int getInt(JSONObject jsonObject, String key, int defaultValue) {
		// optInt also converts, so 12.7 or the string "12" give 12, while "abc" gives the default.
		return jsonObject.optInt(key, defaultValue);
	}

	/**
	 * 取字符串值, 不存在或为null时返回默认值.
	 */
	public static String getString(JSONObject jsonObject, String key, String defaultValue) {
		// Checked first because optString would turn a JSON null into the text "null".
		if (jsonObject.isNull(key)) {
			return defaultValue;
		}
		return jsonObject.optString(key, defaultValue);
	}

	/**
	 * 取数组值, 不存在或不是数组时返回默认值.
	 */
	public static JSONArray getJSONArray(JSONObject jsonObject, String key, JSONArray defaultValue) {
		JSONArray jsonArray = jsonObject.optJSONArray(key);
		return jsonArray != null ? jsonArray : defaultValue;
	}
}
