package com.acme.timebox;

import android.content.Context;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.net.http.HttpUtil;
import com.acme.timebox.utils.MD5Util;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A user of the stand-in backend for the tests that begin behind the login: it registers as the app's
 * register screens do (verifycode, gettoken, userregist) and stores the session as UserIconActivity does.
 */
public class Session {

	public static final String PASSWORD = "123456";
	private static final Map<String, String> codes = new HashMap<String, String>();

	static {
		// The backend writes each verify code to its log, as the SMS would carry it.
		Logger.getLogger("timebox.backend").addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				String[] words = String.valueOf(record.getMessage()).split(" ");
				if (words.length == 3 && words[0].equals("verifycode")) {
					synchronized (codes) {
						codes.put(words[1], words[2]);
					}
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	public static String verifyCode(String phone) {
		synchronized (codes) {
			return codes.get(phone);
		}
	}

	/** An encrypted request to the backend, as the app's E1/E2 clients send it. */
	public static JSONObject call(String path, JSONObject request) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(NetConfig.HOST + path).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.getOutputStream().write(ThreeDes.encryptString(request.toJSONString()).getBytes(StandardCharsets.US_ASCII));
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return JSONObject.parseObject(ThreeDes.decryptString(out.toString("UTF-8")));
	}

	public static JSONObject app(String action, Object... keyValues) throws Exception {
		return call("/timebox/app/interface.do", request(action, keyValues));
	}

	public static JSONObject request(String action, Object... keyValues) {
		JSONObject j = new JSONObject();
		j.put("action", action);
		for (int i = 0; i < keyValues.length; i += 2) {
			j.put((String) keyValues[i], keyValues[i + 1]);
		}
		return j;
	}

	/** Registers the phone number on the backend; returns the userregist reply with the session "token". */
	public static JSONObject register(String phone, String nickname) throws Exception {
		Host.startBackend();
		app("verifycode", "mobile", phone);
		String token = app("gettoken", "mobile", phone, "checkcode", verifyCode(phone)).getString("token");
		JSONObject user = app("userregist", "token", token, "mobile", phone, "nickname", nickname, "password",
				MD5Util.getMD5Str(PASSWORD), "headimg", "", "systemhead", "sys1", "pinyin", nickname, "getuiid", "");
		user.put("token", token);
		return user;
	}

	/** Registers the phone number and keeps the session in the app, as after the register screens. */
	public static JSONObject signIn(Context context, String phone, String nickname) throws Exception {
		JSONObject user = register(phone, nickname);
		HttpUtil.token = user.getString("token");
		UserInfo.setToken(context, user.getString("token"));
		UserInfo.setUserPhone(context, phone);
		UserInfo.setIconUrl(context, user.getString("headimg"));
		UserInfo.setNickName(context, user.getString("nickname"));
		UserInfo.setChatPas(context, user.getString("chatpwd"));
		UserInfo.setUserId(context, user.getString("userid"));
		return user;
	}
}
