/*
 * Ties the work of the app-wide HeartbeatManager to this service's lifetime: creation and every
 * start command call start on it, and destruction calls cancel. Binding is not offered, since
 * onBind returns null.
 */
package com.acme.timebox.ab.heartbeat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 心跳服务: 运行期间由 HeartbeatManager 定时发送心跳.
 */
public class HeartbeatService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HeartbeatManager.getInstance(getApplicationContext()).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on each start command as well as in onCreate, so every startService call reaches
		// the manager, not only the first.
		HeartbeatManager.getInstance(getApplicationContext()).start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		HeartbeatManager.getInstance(getApplicationContext()).cancel();
		super.onDestroy();
	}
}
