/*
 * Delegates to the JSON library's parseObject and rethrows its unchecked JSONException as the
 * checked org.json one, with the original kept as the cause.
 */
package com.acme.timebox.utils;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;

/**
 * JSON → 对象: JSON的键对应对象的属性(setter), 嵌套的列表按属性的泛型类型解析.
 */
public class JSONHelper {

	/** json为null时返回null; 解析失败时抛出JSONException */
	public static <T> T parseObject(String json, Class<T> clazz) throws JSONException {
		try {
			return JSON.parseObject(json, clazz);
		} catch (com.alibaba.fastjson.JSONException e) {
			JSONException jsonException = new JSONException(e.getMessage());
			jsonException.initCause(e);
			throw jsonException;
		}
	}
}
