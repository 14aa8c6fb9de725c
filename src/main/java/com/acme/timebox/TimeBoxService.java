/*
 * Records the device's position while a going, identified by goingid, is active. onStartCommand
 * dispatches on the intent action: start recording with goingid, planid and choice, stop, upload
 * stored points, or cancel the alarm. With no action or a null intent, it resumes from the values
 * saved in the "gps" preferences under the user id. While recording, the LocationManager listener
 * filters each fix, broadcasts it as "UPDATE", stores it through GoManager, and then hands it to
 * UploadGpsTaskQueue or saves it as failed when offline. Upload results return through
 * mISendGpsListener, and a wake lock or a repeating alarm keeps recording alive between fixes.
 */
package com.acme.timebox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.acme.timebox.ab.dataloader.UploadGpsTaskQueue;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.go.GoManager;
import com.acme.timebox.protocol.request.SubmitGPSRequest;
import com.acme.timebox.protocol.request.SubmitGPSResponse;
import com.acme.timebox.sql.util.GPSbean;
import com.acme.timebox.sql.util.MapUtil;
import com.acme.timebox.utils.SysUtil;
import com.acme.timebox.utils.UserInfo;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.umeng.socialize.utils.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TimeBoxService extends Service {

	private PowerManager.WakeLock mWakeLock = null;

	private FileOutputStream mFileOutputStream;

	public static final boolean IF_DEBUG = false;

	/**
	 * Holds at most one lock: while one is held, a later call does nothing. releaseWakeLock nulls
	 * the field so that the next start can acquire again.
	 */
	private void acquireWakeLock() {
		if (this.mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			this.mWakeLock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK | 0x20000000,
					"TimeBoxService");
			if (this.mWakeLock != null)
				this.mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (this.mWakeLock != null) {
			this.mWakeLock.release();
			this.mWakeLock = null;
		}
	}

	/**
	 * This class only reads this flag and never assigns it, so startGsp and stopGps take the
	 * wake-lock branch.
	 */
	private boolean mUseAlarm = false;

	private PendingIntent mSender;
	private AlarmManager mAlarmManager;
	private boolean mTest = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Prepares PlanPicManager for the user stored in UserInfo before any command arrives.
		PlanPicManager.getInstance().init(UserInfo.getUserId(this));
		if (this.mGoManager == null) {
			openGoManager();
		}
		// The file is opened in append mode. If opening fails, the field stays null, which is why
		// onDestroy checks it before closing.
		if (this.mFileOutputStream == null) {
			try {
				this.mFileOutputStream = new FileOutputStream("/sdcard/tmp.gps",
						true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		// 注册监听网络状态广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		registerReceiver(mNetBroadcastReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("progress", "service destroy!");
		TimeBoxApplication.isTimeBoxstart = false;
		unregisterReceiver(mNetBroadcastReceiver);
		// Tearing down here also removes the location listener and releases the wake lock.
		stopGps();
		if (this.mFileOutputStream != null) {
			try {
				this.mFileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.mFileOutputStream = null;
		}
	}

	public static final String START_RECORDER_GPS = "start_record_gps";
	public static final String STOP_RECORDER_GPS = "stop_record_gps";

	public static final String UPLOAD_PIC = "upload_pic";
	public static final String UPLOAD_GPS = "upload_gps";

	public final static String SUBMIT_GPS = "submit_gps";

	public static final String START_UPDATE_RECORDER_GPS = "start_update_record_gps";
	public static final String STOP_UPDATE_RECORDER_GPS = "stop_update_record_gps";

	private UploadGpsTaskQueue mUploadGpsTaskQueue = null;

	// 服务返回
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message with what 1 asks GoManager for its locally held position, which comes back
			// through lLListener.
			switch (msg.what) {
			case 1:
				mGoManager.getLocalGps();
				break;
			}
		}
	};
	// 返回本地经纬度
	GoManager.LocalGpsListener lLListener = new GoManager.LocalGpsListener() {
		@Override
		public void afterGetLocalGps(final Double gpsX, final Double gpsY,
				final Long gpsTime) {
			// Posting moves the update onto myHandler's thread. gpsX becomes the longitude and
			// gpsY the latitude before the fix goes through the same path as live locations.
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					Local_location.setLatitude(gpsY);
					Local_location.setLongitude(gpsX);
					Local_location.setTime(gpsTime);
					mLocationManagerListener.onLocationChanged(Local_location);
				}
			});
		}
	};

	public static AMapLocation Local_location;

	/**
	 * REQ_LOCATION is the request code of the alarm's PendingIntent. MAX_SIZE is how many buffered
	 * entries a successful upload trims.
	 */
	public static final int REQ_LOCATION = 1000;
	public static final int MAX_SIZE = 1;

	private NetBroadcastReceiver mNetBroadcastReceiver = new NetBroadcastReceiver();

	private GoManager mGoManager = null;// 定位
	private GoManager.ISendGpsListener mISendGpsListener = new GoManager.ISendGpsListener() {
		@Override
		public void onResult(int statusCode, Object... objs) {
			SubmitGPSResponse response;
			SubmitGPSRequest request;
			// objs[0] is the server response and objs[1] the request that was sent. Both casts run
			// before the switch.
			response = (SubmitGPSResponse) objs[0];
			request = (SubmitGPSRequest) objs[1];
			switch (statusCode) {
			case 200:
				if (null != response) {
					if ("0".equals(response.getStatus())) {
						// Trims only when the buffer holds more than one entry. For example, three
						// entries become two by removing index 0.
						if (TimeBoxService.MAX_SIZE < mAMapLocationList.size()) {
							for (int i = 0; i < TimeBoxService.MAX_SIZE; i++) {
								mAMapLocationList.remove(0);
							}
						}
						// A going_end of "1" means the going has ended, so recording stops.
						if ("1".equals(response.getGoing_end())) {
							stopGps();
						}
					} else {
						// gdgpsx, gdgpsy and gpstime are parallel lists read at the same index,
						// and each point is saved as failed under the current mgoingid.
						for (int i = 0; i < request.getGdgpsx().size(); i++) {
							// 存到本地
							if (mGoManager == null) {
								openGoManager();
							}
							mGoManager.saveUploadFailedGps(request.getGdgpsx()
									.get(i), request.getGdgpsy().get(i),
									request.getGpstime().get(i), mgoingid);
						}
					}
				}
				break;
			default:
				// Any exception while saving is swallowed; a null request, for example, throws
				// before any point is saved. mSending is still reset afterwards.
				try {
					for (int i = 0; i < request.getGdgpsx().size(); i++) {
						// 存到本地
						if (mGoManager == null) {
							openGoManager();
						}
						mGoManager.saveUploadFailedGps(
								request.getGdgpsx().get(i), request.getGdgpsy()
										.get(i), request.getGpstime().get(i),
								mgoingid);
					}
				} catch (Exception e) {
				}
				break;
			}
			mSending = false;
		}
	};

	/**
	 * Buffer of accepted fixes. Both upload branches clear it, so each fix is handed on by itself.
	 */
	private ArrayList<AMapLocation> mAMapLocationList = new ArrayList<AMapLocation>();

	/**
	 * A value of 0 means no fix has been accepted yet, so the next valid fix is taken without the
	 * distance test.
	 */
	private long lastTime = 0;
	private boolean hasGetGpsfalse = false;
	public static boolean hasFaildGps = false;

	AMapLocation pre_loc = null;
	private LocationManager.LocationManagerListener mLocationManagerListener = new LocationManager.LocationManagerListener() {

		@Override
		public void onLocationChanged(AMapLocation location) {
			MapUtil.loc = location;
			if (location != null && mGoManager != null) {
				if (location.getAMapException().getErrorCode() == 0) {
					if (location.getLatitude() != 0.0
							&& location.getLongitude() != 0.0
							&& location != null) {
						if (mGoManager != null) {
							if (lastTime == 0) {
								lastTime = location.getTime();
								pre_loc = location;
							} else {
								// A fix that is not newer than the last one, or that lies
								// within 10 m of the previous fix, is dropped.
								LatLng llh = new LatLng(location
										.getLatitude(), location
										.getLongitude());
								LatLng lle = new LatLng(pre_loc
										.getLatitude(), pre_loc
										.getLongitude());
								// Example: with the previous fix at time 1000, a new fix at time
								// 1000 is dropped, and one 8 m away is dropped. A fix 12 m away at
								// time 3000 is kept and becomes the new reference.
								if (!(lastTime < location.getTime()) || AMapUtils
										.calculateLineDistance(llh, lle) <= 10) {// 距離較小會重複采集位置，棄掉
									return;
								}
								lastTime = location.getTime();
								pre_loc = location;
							}
							// An accepted fix is first broadcast to the UI, then stored through
							// saveGps as one-element arrays, then buffered for upload.
							sendGpsToFront(location);
							Double[] Gpsx = { location.getLongitude() };
							Double[] Gpsy = { location.getLatitude() };
							Long[] Gpst = { location.getTime() };

							mGoManager.saveGps(Gpsx, Gpsy, Gpst, 0L, mgoingid);
							mAMapLocationList.add(location);
							if (mAMapLocationList.size() > 0) {
								mSending = true;
								// A point is stored as failed only when all three connectivity
								// checks are false; it then goes out again on upload_gps, not
								// with the next fix.
								if (!SysUtil
										.isNetworkConnected(TimeBoxApplication
												.getTimeBoxApplication())
										&& !SysUtil
												.isMobileConnected(TimeBoxApplication
														.getTimeBoxApplication())
										&& !SysUtil
												.isWifiConnected(TimeBoxApplication
														.getTimeBoxApplication())) {
									// 无网络，存为上传失败的GPS
									if (mGoManager == null) {
										openGoManager();
									}

									// Static flag that other code can read to learn that points
									// were stored while offline.
									hasFaildGps = true;

									mGoManager.saveUploadFailedGps(
											location.getLongitude(),
											location.getLatitude(),
											location.getTime(), mgoingid);
									mAMapLocationList.clear();
								} else {
									if (mGoManager == null) {
										openGoManager();
									}

									// The queue is built once and reused. stopGps cancels and
									// nulls it, so the next recording session gets a new one.
									if (mUploadGpsTaskQueue == null) {
										mUploadGpsTaskQueue = UploadGpsTaskQueue
												.newInstance(
														getApplicationContext(),
														mGoManager);
									}
									Log.e("progress", "uploadGps");
									mUploadGpsTaskQueue
											.execute(mAMapLocationList);
									mAMapLocationList.clear();

								}
							}
						} else {
							// 开启GoManager
							openGoManager();
						}
					}
				}
			}
		}
	};

	private boolean mSending = false;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Set for every delivered command. An action that matches no branch below only sets
			// this flag.
			TimeBoxApplication.isTimeBoxstart = true;
			if (TextUtils.isEmpty(action)) {
				startDefault();
			} else {
				if (START_RECORDER_GPS.equals(action)) {
					String goingid = intent.getStringExtra("goingid");
					String planid = intent.getStringExtra("planid");
					String choice = intent.getStringExtra("choice");

					mgoingid = goingid;

					// Must run before startGsp. If the goingid differs from the saved one, this
					// clears the saved keys, and startGsp then writes the new values when choice
					// is "0" or "4".
					checkGoingid(goingid);
					startGsp(planid, goingid, choice);
				} else if (STOP_RECORDER_GPS.equals(action)) {
					stopGps();
				} else if (UPLOAD_GPS.equals(action)) {
					uploadGps();
				} else if (STOP_UPDATE_RECORDER_GPS.equals(action)) {
					stopAlerm();
				}
			}
		} else {
			startDefault();
		}
		return START_REDELIVER_INTENT;

	}

	/**
	 * Resumes a recording after a restart. It needs all three saved values; if any is empty,
	 * nothing starts.
	 */
	private void startDefault() {
		// 开启Go
		SharedPreferences sp = getSharedPreferences("gps", 0);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		String goingid = sp.getString(uid + "_current_goingid", "");
		String planid = sp.getString(uid + "_current_planid", "");
		String choice = sp.getString(uid + "_current_choice", "");
		// start only when goingid, planid and choice are all saved
		if (!TextUtils.isEmpty(goingid) && !TextUtils.isEmpty(planid) && !TextUtils.isEmpty(choice)) {
			checkGoingid(goingid);
			startGsp(planid, goingid, choice);
		}
	}

	/**
	 * 上传GPS
	 */
	private void uploadGps() {
		// Unlike openGoManager, this creates GoManager without calling init(). It uploads pending
		// points only when a goingid is saved.
		if (mGoManager == null) {
			mGoManager = new GoManager(getApplicationContext());
		}
		SharedPreferences sp = getSharedPreferences("gps", 0);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		String goingid = sp.getString(uid + "_current_goingid", "");
		if (!TextUtils.isEmpty(goingid)) {
			mGoManager.openGoingid(goingid);
			mGoManager.uploadGps(goingid);
		}
	}

	/**
	 * 開啟GoManager
	 */
	private void openGoManager() {
		// 开启Go
		SharedPreferences sp = getSharedPreferences("gps", 0);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		String goingid = sp.getString(uid + "_current_goingid", "");
		String planid = sp.getString(uid + "_current_planid", "");
		String choice = sp.getString(uid + "_current_choice", "");
		// Builds GoManager only when all three values are saved and none exists yet, so a call can
		// leave mGoManager null.
		if (!TextUtils.isEmpty(goingid) && !TextUtils.isEmpty(planid)
				&& !TextUtils.isEmpty(choice) && mGoManager == null) {
			mGoManager = new GoManager(getApplicationContext());
			mGoManager.init();
			mGoManager.openGoingid(goingid);
		}
	}

	/**
	 * 開始GPS
	 * @param planid
	 * @param goingid
	 * @param choice
	 */
	private final void startGsp(String planid, String goingid, String choice) {
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		PlanPicManager.getInstance().init((uid));
		// Only choices "0" and "4" start recording. Any other choice only prepares PlanPicManager
		// and runs the upload at the end.
		if ("0".equals(choice) || "4".equals(choice)) {
			// Ends any previous session before the new one starts, which also drops the old
			// GoManager and upload queue.
			stopGps();
			// 保存到缓存
			SharedPreferences sp = getSharedPreferences("gps", 0);
			// commit writes synchronously, so openGoManager below finds all three values and
			// builds a GoManager for this goingid.
			sp.edit().putString(uid + "_current_goingid", goingid).commit();
			sp.edit().putString(uid + "_current_planid", planid).commit();
			sp.edit().putString(uid + "_current_choice", choice).commit();

			if (mGoManager == null) {
				openGoManager();
			}

			// Removing first keeps a repeated start from adding the same listener a second time.
			LocationManager.getInstance().removeListener(
					mLocationManagerListener);
			mGoManager.setISendGpsListener(mISendGpsListener);
			LocationManager.getInstance().addListener(
					mLocationManagerListener);
			LocationManager.getInstance().startGPS();

			if (this.mUseAlarm) {
				Intent i = new Intent();
				i.setClass(TimeBoxApplication.getInstance(),
						TimeBoxService.class);
				i.setAction(START_UPDATE_RECORDER_GPS);
				this.mSender = PendingIntent.getService(
						TimeBoxApplication.getInstance(),
						TimeBoxService.REQ_LOCATION, i, 0);
				this.mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				long ntime = System.currentTimeMillis();
				// Fires at once and then every SEPARATOR_TIME ms, i.e. every 2 seconds, waking the
				// device each time.
				this.mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, ntime,
						SEPARATOR_TIME, this.mSender);
			} else {
				acquireWakeLock();
			}

		}
		uploadGps();
	}

	public static final int SEPARATOR_TIME = 2000;

	/**
	 * 停止定时器
	 */
	private final void stopAlerm() {
		// mAlarmManager is set only on the alarm branch of startGsp, so without it there is
		// nothing to cancel.
		if (mAlarmManager != null) {
			mAlarmManager.cancel(mSender);
		}
	}

	/**
	 * 停止GPS
	 */
	private final void stopGps() {

		// 关闭Go
		if (mGoManager != null) {
			// The saved preferences are not cleared here, so startDefault can resume the same
			// going after a restart.
			mGoManager.closeGoingid();
			mGoManager.destory();
			mGoManager = null;
		}
		if (mUploadGpsTaskQueue != null) {
			mUploadGpsTaskQueue.cancel(true);
			mUploadGpsTaskQueue = null;
		}
		SharedPreferences sp = getSharedPreferences("gps", 0);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		// The listener is removed before GPS stops, so no late fix reaches a torn-down GoManager.
		LocationManager.getInstance().removeListener(mLocationManagerListener);
		LocationManager.getInstance().stopGPS();

		if (this.mUseAlarm) {
			stopAlerm();
		} else {
			releaseWakeLock();
		}
	}

	private String mgoingid;

	private void checkGoingid(String goingid) {
		mgoingid = goingid;
		// 判斷是否是之前的GoingID，不同則清空緩存
		SharedPreferences sp = getSharedPreferences("gps", 0);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		String pre_goingid = sp.getString(uid + "_current_goingid", "");
		// An empty saved value also counts as different. For example, saved "a" and new "b" clear
		// all three keys, while startDefault passes the saved id and clears nothing.
		if (!pre_goingid.equals(goingid)) {
			sp.edit().remove(uid + "_current_goingid").commit();
			sp.edit().remove(uid + "_current_planid").commit();
			sp.edit().remove(uid + "_current_choice").commit();
		}

	}

	/**
	 * 更新UI的广播。
	 * @param loc
	 */
	private void sendGpsToFront(AMapLocation loc) {
		Intent intent = new Intent();

		intent.setAction("UPDATE");
		// The broadcast is limited to this app's package. GPS_X carries the longitude, GPS_Y the
		// latitude and TIME the fix time.
		intent.setPackage(getPackageName());

		Bundle bundle = new Bundle();

		GPSbean bean = new GPSbean();
		bean.setGpsx(loc.getLongitude());
		bean.setGpsy(loc.getLatitude());
		bean.setT(loc.getTime());

		bundle.putDouble("GPS_X", loc.getLongitude());
		bundle.putDouble("GPS_Y", loc.getLatitude());
		bundle.putLong("TIME", loc.getTime());

		intent.putExtras(bundle);
		this.sendBroadcast(intent);
	}

}
