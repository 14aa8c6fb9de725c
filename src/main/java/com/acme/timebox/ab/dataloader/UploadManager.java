/*
 * Keeps one app-wide upload manager that starts and binds PhotoUploadService, queues file-id
 * tasks, and holds the list of progress receivers. The service reference and bound flag are set
 * only in onServiceConnected. For that reason startUpload does nothing until bindUploadService has
 * been called and the connection has arrived. The startGetFileId overloads each wrap an
 * UploadTaskListener in an AbTaskItem on one shared AbTaskQueue.
 */
package com.acme.timebox.ab.dataloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.service.PhotoUploadService;
import com.acme.timebox.ab.task.AbTaskItem;
import com.acme.timebox.ab.task.thread.AbTaskQueue;
import com.acme.timebox.ab.util.AbLogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传管理类
 */

public class UploadManager{

	private static volatile UploadManager mUploadManager = null;
	private Context mContext = null;
	
	/** 图片上传服务提供者*/
	private PhotoUploadService mPhotoUploadService = null;
	
	/** 图片上传服务连接状态*/
	private boolean mConBinded = false;
	
	/** 图片上传服务连接监听者*/
	private PhotoUploadConnection mPhotoUploadCon = null;
	
	/** 任务队列*/
	private AbTaskQueue  mAbTaskQueue = new AbTaskQueue();
	
	/**上传进度更新接收者*/
	private List<UploadProgressRecevier> mUploadProgressRecivers = new ArrayList<UploadProgressRecevier>();
	
	private UploadManager(Context context) {
		// The application context is kept so that the singleton never holds on to a caller's
		// activity.
		this.mContext = context.getApplicationContext();
	}
	
	public static UploadManager getInstance(Context context){
		if(mUploadManager == null){
			synchronized(UploadManager.class){
				if(mUploadManager == null){
					mUploadManager = new UploadManager(context);
				}
			}
		}
		return mUploadManager;
	}
	
	/** 绑定图片上传服务*/
	public void bindUploadService(){
		
		// A single connection object is reused so that unbindService receives the same instance
		// that was bound.
		if (mPhotoUploadCon == null) {
			mPhotoUploadCon = new PhotoUploadConnection();
		}
		//绑定并启动图片上传服务
		if (!mConBinded) {
			Intent uploadIntent = new Intent(mContext.getApplicationContext(), PhotoUploadService.class);
			
			// The service is started as well as bound, so by Android's rules it keeps running
			// after unbind until it is stopped.
			mContext.startService(uploadIntent);
			mContext.bindService(uploadIntent, mPhotoUploadCon,Context.BIND_AUTO_CREATE);
		}
		
	}
	
	/** 解绑定上传服务*/
	public void unBindUploadService(){

		if (mConBinded) {
			// Only the binding is dropped; mPhotoUploadService still points at the service.
			mContext.unbindService(mPhotoUploadCon);
			mConBinded = false;
		}
		
	}
	public interface DataHolder{
		public Object getRequestData();
	}
	/** 服务连接监听*/
	private class PhotoUploadConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			AbLogUtil.e(mContext, "onServiceConnected");
			
			com.acme.timebox.ab.service.PhotoUploadService.PhotoUploadBinder photoUploadBinder = (PhotoUploadService.PhotoUploadBinder) service;
			mPhotoUploadService = photoUploadBinder.getService();
			mConBinded = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			AbLogUtil.e(mContext, "onServiceDisconnected!");
			
		}
		
	}
	
	/** 开始获取file_id*/
	public void startGetFileId(UploadTaskListener uploadTaskListener) {
		
		// Every call adds one item to the shared queue, so file-id lookups run in submission
		// order.
		mAbTaskQueue.execute(new AbTaskItem(uploadTaskListener));
		
	}
	
	/** 开始获取file_id*/
	public void startGetFileId(DayObject dayObject, boolean isSingle) {
		
		UploadTaskListener uploadTaskListener = new UploadTaskListener(mContext, dayObject,isSingle);
		
		mAbTaskQueue.execute(new AbTaskItem(uploadTaskListener));
	}
	
	/** 根据dayId和本地路径获取file_id*/
	public void startGetFileId(String dayId, String localPath, boolean isSingle) {
		
		UploadTaskListener uploadTaskListener = new UploadTaskListener(mContext, dayId, localPath,isSingle);
		
		mAbTaskQueue.execute(new AbTaskItem(uploadTaskListener));
	}
	
	/** 增加上传进度view接收者*/
	public synchronized void addViewReceiver(UploadProgressRecevier uploadProgressReciver){
		
		mUploadProgressRecivers.add(uploadProgressReciver);
		
	}
	
	/** 移除上传进度view接收者*/
	public void removeViewReceiver(UploadProgressRecevier uploadProgressReciver){
		
		mUploadProgressRecivers.remove(uploadProgressReciver);
		
	}
	
	/** 返回上传进度view接收者列表*/
	public List<UploadProgressRecevier> getUploadProgressReceivers(){
		
		// Returns the live list, so changes by the caller change the manager's receivers.
		return mUploadProgressRecivers;
		
	}
	
	/** 开始上传*/
	public void startUpload(DayObject dayObject, String localPath){
		
		// When the service is not yet connected, the request is dropped without any notice to the
		// caller.
		if (mConBinded && mPhotoUploadService != null) {
			
			mPhotoUploadService.startUpload(dayObject, localPath);
		}
		
	}
	
}
