/*
 * Holds process-wide state and controls the app's lifetime. onCreate installs the crash handler,
 * configures the image loader, reads the stored account and chat password once, and publishes this
 * object through static accessors, which return values only after it has run. Open activities are
 * kept in a list that exit() finishes and empties before it stops the photo upload, push,
 * heartbeat and location-recording services. A static map lets components register Handlers under
 * string keys. startLogin sends the user back to the login screen and stops recording and chat.
 */
package com.acme.timebox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.acme.timebox.ab.heartbeat.HeartbeatService;
import com.acme.timebox.ab.service.PhotoUploadService;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.chat.service.MucService;
import com.acme.timebox.login.LoginActivity;
import com.acme.timebox.utils.UserInfo;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jivesoftware.smack.XMPPConnection;

public class TimeBoxApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance() needs this line to have run, because app is null until onCreate reaches
		// it.
		app = new WeakReference<Context>(this);
		CrashHandler mCrashHandler = CrashHandler.getInstance();
		mCrashHandler.init(getApplicationContext());
		initImageLoader();
		// Account and password are assigned only here, so getCurAccount and getCurPassword keep
		// the values read at startup until the process restarts.
		mCurAccount = UserInfo.getUserId(getApplicationContext());
		mCurPassword = UserInfo.getChatPas(getApplicationContext());
		// addActivity, removeActivity, exit, startLogin and the two stop helpers reach the
		// application through getTimeBoxApplication(), so they depend on this assignment.
		mInstance = this;
		initDataBase();

	}

	private void initDataBase() {
	}

	public static TimeBoxApplication getTimeBoxApplication() {
		return mInstance;
	}

	public static String getCurAccount() {
		return mCurAccount;
	}

	public static String getCurPassword() {
		return mCurPassword;
	}

	public void addActivity(Activity activity) {
		getTimeBoxApplication().activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		getTimeBoxApplication().activities.remove(activity);
	}

	/**
	 * Finishes every tracked activity, then stops background work in a fixed order: photo upload,
	 * push service, heartbeat, and last the location recording through its stop action.
	 */
	public void exit() {
		for (Activity activity : getTimeBoxApplication().activities) {
			activity.finish();
		}
		// The list is emptied only after the loop, so the for-each never sees it change while
		// iterating.
		getTimeBoxApplication().activities.clear();
		// AlbumUpload
		stopAlbumUploadService();

		// GeTui service
		AbLogUtil.e(this, "stop getui service！");
		PushManager.getInstance().stopService(getApplicationContext());

		stopHeartBeatService();
		// TimeBoxService
		stopService();
	}

	private void stopAlbumUploadService() {
		Intent it = new Intent(this, PhotoUploadService.class);
		stopService(it);
	}

	public void startHeartBeatService() {
		Intent heartbeatServiceIntent = new Intent(this, HeartbeatService.class);
		startService(heartbeatServiceIntent);
	}

	public void stopHeartBeatService() {
		Intent heartbeatServiceIntent = new Intent(this, HeartbeatService.class);
		stopService(heartbeatServiceIntent);
		AbLogUtil.e(this, "stop heartbeat service");
	}

	private static WeakReference<Context> app;

	private static String mCurAccount;
	private static String mCurPassword;
	public static boolean isTimeBoxstart = false;
	public static List<String> mEmotions_Zme = new ArrayList<String>();
	// 注冊碼是否正確
	public boolean m_bKeyRight = true;
	public static List<String> mEmotions = new ArrayList<String>();
	public static Map<String, Integer> mEmotions_Id = new HashMap<String, Integer>();
	public static XMPPConnection xmppConnection = null;
	public static Map<String, Object> mJIDChats = new TreeMap<String, Object>();
	public static final String strKey = "YOUR_API_KEY";

	public static Map<String, Integer> mUsrChatMsgPage = new HashMap<String, Integer>();

	private static Map<String, List<Handler>> handlers = new HashMap<String, List<Handler>>();
	private List<Activity> activities = new ArrayList<Activity>();
	private static TimeBoxApplication mInstance = null;

	/**
	 * 原圖快取
	 */
	public Map<String, SoftReference<Bitmap>> mPhotoOriginalCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * 輸入框快取
	 */
	public Map<String, SoftReference<Bitmap>> mSendbarCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Returns the stored list itself, or null when nothing was ever put under uid.
	 */
	public static List<Handler> getHandlers(String uid) {
		return handlers.get(uid);
	}

	public static void removeHandler(String key, Handler handler) {
		handlers.get(key).remove(handler);
	}

	/**
	 * Creates the list on the first put for a key. Adding the same handler twice stores it twice,
	 * and each removeHandler call drops one copy.
	 */
	public static void putHandler(String key, Handler handler) {
		if (handlers.get(key) == null) {
			handlers.put(key, new ArrayList<Handler>());
		}
		handlers.get(key).add(handler);
	}

	private void initImageLoader() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();

		// Uses three loader threads, a disk cache of 300 * 1024 * 1024 = 314,572,800 bytes and
		// weakly held memory entries. With RGB_565 from the options, each decoded pixel takes 2
		// bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(3).diskCacheSize(300 * 1024 * 1024)
				.memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(options).build();
		ImageLoader.getInstance().init(config);
	}

	public static Context getInstance() {
		return app.get();
	}

	/**
	 * 執行登陸方法
	 */
	public void startLogin() {
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().finish();
		}
		Intent intent = new Intent(getTimeBoxApplication(), LoginActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed because this start comes from the application context,
		// not from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		stopService();
		stopChatService();
	}

	/**
	 * Does not stop TimeBoxService itself. It delivers STOP_RECORDER_GPS through startService, so
	 * the service runs stopGps in onStartCommand, and the service is started first if it was not
	 * running.
	 */
	public void stopService() {
		Intent stopservice = new Intent(getTimeBoxApplication(), TimeBoxService.class);
		stopservice.setAction(TimeBoxService.STOP_RECORDER_GPS);
		startService(stopservice);
	}

	public void stopChatService() {
		Intent i = new Intent(getTimeBoxApplication(), MucService.class);
		i.setAction("com.acme.timebox.chat.service.internal");
		i.setPackage(getApplicationContext().getPackageName());
		// Unlike stopService() above, this stops MucService outright through Context.stopService.
		stopService(i);
	}
}
