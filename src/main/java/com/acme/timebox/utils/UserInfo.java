/*
 * Stores the session as strings in a private preferences file, opening it through the given
 * context on every call. Each setter commits one key at once, and clear() wipes every key, the
 * current goingid included, in a single commit.
 */
package com.acme.timebox.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 当前登录用户的会话信息, 存在SharedPreferences "userinfo"中; 未保存的值读出为"".
 */
public class UserInfo {
	/**
	 * These strings are the names stored on disk; renaming one leaves earlier saved values
	 * unreachable.
	 */
	private static final String NAME = "userinfo";
	private static final String TOKEN = "token";
	private static final String USER_ID = "userid";
	private static final String PHONE = "phone";
	private static final String NICKNAME = "nickname";
	private static final String ICON_URL = "iconurl";
	private static final String CHAT_PWD = "chatpwd";
	private static final String CUR_GOING_ID = "cur_goingid";

	/**
	 * Looked up on every call; the platform caches the instance per file name, so the lookup is
	 * cheap.
	 */
	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private static String get(Context context, String key) {
		// putString with a null value removes the key, so a value set to null also reads back as
		// "".
		return sp(context).getString(key, "");
	}

	private static void set(Context context, String key, String value) {
		// commit() writes synchronously before returning, so the value is stored when the setter
		// ends.
		sp(context).edit().putString(key, value).commit();
	}

	/** 清除全部会话信息(退出登录/令牌失效) */
	public static void clear(Context context) {
		sp(context).edit().clear().commit();
	}

	public static String getToken(Context context) {
		return get(context, TOKEN);
	}

	public static void setToken(Context context, String token) {
		set(context, TOKEN, token);
	}

	public static String getUserId(Context context) {
		return get(context, USER_ID);
	}

	public static void setUserId(Context context, String userId) {
		set(context, USER_ID, userId);
	}

	public static String getUserPhone(Context context) {
		return get(context, PHONE);
	}

	public static void setUserPhone(Context context, String phone) {
		set(context, PHONE, phone);
	}

	public static String getNickName(Context context) {
		return get(context, NICKNAME);
	}

	public static void setNickName(Context context, String nickName) {
		set(context, NICKNAME, nickName);
	}

	public static String getIconUrl(Context context) {
		return get(context, ICON_URL);
	}

	public static void setIconUrl(Context context, String iconUrl) {
		set(context, ICON_URL, iconUrl);
	}

	/** 聊天(XMPP)密码 */
	public static String getChatPas(Context context) {
		return get(context, CHAT_PWD);
	}

	public static void setChatPas(Context context, String chatPas) {
		set(context, CHAT_PWD, chatPas);
	}

	/** 当前进行中的旅行id */
	public static String getCurGoningId(Context context) {
		return get(context, CUR_GOING_ID);
	}

	public static void setCurGoningId(Context context, String goingId) {
		set(context, CUR_GOING_ID, goingId);
	}
}
