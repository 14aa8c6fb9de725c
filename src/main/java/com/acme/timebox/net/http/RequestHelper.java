/*
 * Builds one server request per user action. Each method fills a new JSONObject with an "action"
 * name and its fields, then hands it to HttpUtil.request together with the caller's callback.
 * Results arrive only through that callback, because the request itself runs later on an
 * AsyncTask. Passwords are turned into MD5Util.getMD5Str digests here before they go into the
 * JSON. The device and token fields are added afterwards by HttpUtil.request.
 */
package com.acme.timebox.net.http;

import android.content.pm.PackageManager;

import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.utils.MD5Util;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;

/**
 * Holds only static methods, and each call sends one request.
 */
public final class RequestHelper {

	/**
	 * Sends the installed versionCode as "currver"; if the package lookup fails, the field is left
	 * out and the request still goes.
	 */
	public static void checkVersion(HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "getlastver");
		try {
			object.put("currver", TimeBoxApplication.getInstance().getPackageManager().getPackageInfo(TimeBoxApplication.getInstance().getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		HttpUtil.request(object, callBack);
	}
	
	public static void checkMobileUsed(String phone, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "mobileused");
		object.put("mobile", phone);
		HttpUtil.request(object, callBack);
	}

	public static void getVerifyCode(String phone, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "verifycode");
		object.put("mobile", phone);
		HttpUtil.request(object, callBack);
	}

	public static void checkVerifyCode(String phone, String code, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "gettoken");
		object.put("mobile", phone);
		object.put("checkcode", code);
		HttpUtil.request(object, callBack);
	}

	/**
	 * The image data goes in "content" exactly as encodeString, with "type" fixed to "png", so the
	 * caller must have encoded it already.
	 */
	public static void uploadedHeaderIcon(String nickname,String systemhead, String encodeString, String page, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "uploadheadimg");
		object.put("nickname", nickname);
		object.put("type", "png");
		object.put("content", encodeString);
		object.put("systemhead", systemhead);
		object.put("page", page);
		HttpUtil.request(object, callBack);
	}

	public static void getHeaderIcon(String mobile, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "getsysimage");
		object.put("mobile", mobile);
		HttpUtil.request(object, callBack);
	}

	/**
	 * The plain password is hashed with MD5Util.getMD5Str here, so callers pass the raw text.
	 */
	public static void userRegist(String mobile, String nickname, String password, String headimg, String systemhead, String pinyin, 
			String getuiId, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "userregist");
		object.put("mobile", mobile);
		object.put("nickname", nickname);
		object.put("password", MD5Util.getMD5Str(password));
		object.put("headimg", headimg);
		object.put("systemhead", systemhead);
		object.put("pinyin", pinyin);
		object.put("getuiid", getuiId);
		HttpUtil.request(object, callBack);
	}

	public static void setPassword(String mobile, String password, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "setpassword");
		// This action uses the key "pw" rather than "password".
		object.put("pw", MD5Util.getMD5Str(password));
		object.put("mobile", mobile);
		HttpUtil.request(object, callBack);
	}

	/**
	 * getuiid is whatever client id the caller supplies, whereas checkToken reads it from
	 * PushManager.
	 */
	public static void login(String mobile, String password, String getuiid, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "userlogin");
		object.put("mobile", mobile);
		object.put("password", MD5Util.getMD5Str(password));
		object.put("getuiid", getuiid);
		HttpUtil.request(object, callBack);
	}

	/**
	 * The token put here is replaced by HttpUtil.request, which writes "token" again from
	 * HttpUtil.token or UserInfo.
	 */
	public static void getFriends(String mobile, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "getfriends");
		object.put("mobile", mobile);
		object.put("token", HttpUtil.token);
		HttpUtil.request(object, callBack);
	}


	/**
	 * Same token handling as getFriends: the value put here is overwritten by HttpUtil.request.
	 */
	public static void getFriendDetail(String mobile, String friendid, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "getfrienddetail");
		object.put("mobile", mobile);
		object.put("friendid", friendid);
		object.put("token", HttpUtil.token);
		HttpUtil.request(object, callBack);
	}

	/**
	 * count is sent as the string "0", not as a number.
	 */
	public static void hasConfirmendFriend(String mobile, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "hasconfirmed");
		object.put("mobile", mobile);
		object.put("count", "0");
		object.put("token", HttpUtil.token);
		HttpUtil.request(object, callBack);
	}

	/**
	 * Uses the camel-case key "searchMobile", unlike "searchmobile" in contactfriend.
	 */
	public static void searchPeopleByMobile(String mobile,String searchMobile, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "searchfromsys");
		object.put("mobile", mobile);
		object.put("searchMobile", searchMobile);
		object.put("token", HttpUtil.token);
		HttpUtil.request(object, callBack);
	}


	/**
	 * The given mobile is sent as "searchmobile", and nativemobiles is passed through as one
	 * string in whatever format the caller built.
	 */
	public static void contactfriend(String mobile, String nativemobiles,HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "contactfriend");
		object.put("searchmobile", mobile);
		object.put("nativemobiles", nativemobiles);
		HttpUtil.request(object, callBack);
	}

	public static void getTags(HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "gettags");
		HttpUtil.request(object, callBack);
	}

	public static void addFriend(String nickName,String backupname, String requestDesc, String tag, String friendmobile, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "addfriend");
		// Null nickname and backupname become empty strings; requestDesc, tag and friendmobile are
		// put as given.
		object.put("nickname", nickName==null?"":nickName);
		object.put("backupname", backupname==null?"":backupname);
		object.put("requestdesc", requestDesc);
		object.put("tag", tag);
		object.put("friendmobile", friendmobile);
		HttpUtil.request(object, callBack);
	}

	/**
	 * Backupname keeps its capitalised parameter name but is sent under "backupname".
	 */
	public static void confirmFriend(String confirmmobile, boolean refused,
			String Backupname, String tag, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "confirmfriend");
		// The user's own number comes from UserInfo, not from a parameter.
		object.put("mobile", UserInfo.getUserPhone(TimeBoxApplication.getInstance()));
		object.put("confirmmobile", confirmmobile);
		// The flag is sent as 1 when refused and 0 otherwise.
		object.put("refused", refused? 1 : 0);
		object.put("tag", tag);
		object.put("backupname", Backupname);
		HttpUtil.request(object, callBack);
	}

	public static void checkToken(HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "checktoken");
		object.put("mobile", UserInfo.getUserPhone(TimeBoxApplication.getInstance()));
		// getuiid is the push client id that PushManager returns at call time.
		object.put("getuiid", PushManager.getInstance().getClientid(TimeBoxApplication.getInstance()));
		HttpUtil.request(object, callBack);
	}

	public static void modifypwd(String oldpwd, String newpwd, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "modifypwd");
		// The old and new passwords are hashed the same way before sending.
		object.put("oldpwd", MD5Util.getMD5Str(oldpwd));
		object.put("newpwd", MD5Util.getMD5Str(newpwd));
		HttpUtil.request(object, callBack);
	}

	public static void submitnickname(String nickname, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "submitnickname");
		object.put("nickname", nickname);
		HttpUtil.request(object, callBack);
	}

	public static void submitgender(boolean isfemale, HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "submitgender");
		// isfemale true sends 1, and false sends 0.
		object.put("gender", isfemale? 1 : 0);
		HttpUtil.request(object, callBack);
	}

	/**
	 * Carries only the action plus the common fields that HttpUtil.request adds.
	 */
	public static void getSelfInfo(HttpCallBack callBack) {
		JSONObject object = new JSONObject();
		object.put("action", "getselfinfo");
		HttpUtil.request(object, callBack);
	}
}
