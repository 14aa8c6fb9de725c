/*
 * Android service that owns the shared AbImageUploader: it fetches the instance in onCreate,
 * starts it in onStart and cancels it in onDestroy. Bound clients get a PhotoUploadBinder, call
 * getService() and then startUpload to hand a day and a local path to the uploader.
 */
package com.acme.timebox.ab.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.dataloader.AbImageUploader;
import com.acme.timebox.ab.util.AbLogUtil;

public class PhotoUploadService extends Service {
	private AbImageUploader mAbImageUploader = null;
	private PhotoUploadBinder mPhotoUploadBinder = new PhotoUploadBinder();

	@Override
	public void onCreate() {
		AbLogUtil.e(this, "onStart");
		super.onCreate();
		mAbImageUploader = AbImageUploader.getInstance(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		AbLogUtil.e(this, "onStart");
		mAbImageUploader.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AbLogUtil.e(this, "onStartCommand");
		// Delegating to super matters: Service's default onStartCommand calls onStart, which is
		// where the uploader is started.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		AbLogUtil.e(this, "onBind");
		return mPhotoUploadBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AbLogUtil.e(this, "onDestroy");
		mAbImageUploader.cancel(true);
	}

	/**
	 * A null dayObject is ignored without any call; otherwise the day and path go straight to the
	 * uploader, so it must have been created in onCreate first.
	 */
	public void startUpload(DayObject dayObject, String localPath) {
		if (dayObject != null) {
			AbLogUtil.e(this, "service upload dayObject=" + dayObject.getDayId());
			mAbImageUploader.startUpload(dayObject, localPath);
		}
	}

	/**
	 * Returns the enclosing service instance, so clients bound in the same process can call
	 * startUpload on it directly.
	 */
	public class PhotoUploadBinder extends Binder {
		public PhotoUploadService getService() {
			return PhotoUploadService.this;
		}
	}
}
