/*
 * Runs a check every five seconds that reports the logged-in session to the server and reacts when
 * the server rejects it. A process-wide singleton schedules one timer task, and each tick posts a
 * heartbeat only while a token is stored. A response status of 3 clears the token and opens
 * TokenInvalidDialog, so later ticks skip the request. cancel stops the timer and drops the
 * singleton, so the next getInstance builds a fresh manager with a new Timer.
 */
package com.acme.timebox.ab.heartbeat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.acme.timebox.ab.Object.BaseRequestObject;
import com.acme.timebox.ab.Object.BaseResponseObject;
import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.utils.UserInfo;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatManager {
	private static final int HEART_BEAT_MSG_ID = 1;
	private static final int HEART_BEAT_INVALID_STATUS = 3;
	/**
	 * True until start schedules the task; it guards against scheduling the task twice.
	 */
	private boolean mIsQuit = true;
	private Context mContext = null;
	private Dialog mTokenInvalidDialog = null;
	private static volatile HeartbeatManager mHeartbeatManager = null;
	private Timer mHeartbeatTimer = new Timer();
	private static final int HEART_PERIOD = 5*1000;
	
	/**
	 * Double-checked locking on a volatile field; only the first caller's context is kept, and
	 * contexts passed later are ignored.
	 */
	public static HeartbeatManager getInstance(Context context){
		if(mHeartbeatManager == null){
			synchronized(HeartbeatManager.class){
				if(mHeartbeatManager == null){
					mHeartbeatManager = new HeartbeatManager(context);
				}
			}
		}
		return mHeartbeatManager;
	}
	
	private HeartbeatManager(Context context){
		mContext = context;
	}
	
	TimerTask HeartbeatTimerTask = new TimerTask() {  
        @Override  
        public void run() {
            if(!AbStrUtil.isEmpty(UserInfo.getToken(mContext))){
                BaseResponseObject res = startSyncHeartbeatRequest();
                if(res != null){
                	if(HEART_BEAT_INVALID_STATUS == res.getStatus()){
                		startHeartBeatDialog();
                	}
                }
            }
        }  
    };  
	
	public void start(){
		if(mIsQuit){
			// First tick after 5000 ms, then every 5000 ms, all on the Timer's own background
			// thread.
			mHeartbeatTimer.schedule(HeartbeatTimerTask, HEART_PERIOD, HEART_PERIOD);  
			mIsQuit = false;
		}
	}
	
	public void cancel(){
		try{
			if(!mIsQuit){
				HeartbeatTimerTask.cancel();
				mHeartbeatTimer.cancel();
				mIsQuit = true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		mHeartbeatManager = null;
	}
	
	/**
	 * Blocking call, because NetSyncTask.run executes on the caller's thread. Returns null unless
	 * the HTTP code is 200 and the 3DES-decrypted body parses as JSON.
	 */
	public BaseResponseObject startSyncHeartbeatRequest(){
		JSONObject reqObj = new JSONObject();
		BaseRequestObject heartbeatReq = new BaseRequestObject();
		heartbeatReq.setAction(AbConstant.HEART_BEAT_ACTION);
		
		BaseResponseObject res = null;
		
		try {
			heartbeatReq.toJson(reqObj);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		reqObj.toString();
		
		NetSyncTask task = new NetSyncTask(AbConstant.INTERFACE_BASE_URL);
		task.setPostContext(reqObj.toString());
		task.run();
		
		int mStateCode = task.getStateCode();
		switch(mStateCode) {
			case HttpURLConnection.HTTP_OK:
				String recv = task.recvToString();
				recv = ThreeDes.decryptString(recv);
				try {
					JSONObject resObj = new JSONObject(recv);
					res = new BaseResponseObject();
					res.toObject(resObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
		
		return res;
	}
	
	public void startHeartBeatDialog(){
		UserInfo.setToken(mContext, "");
		Intent loginIntent = new Intent(mContext.getApplicationContext(), TokenInvalidDialog.class);
		// NEW_TASK is required because the application context, not an activity, starts this
		// screen.
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.getApplicationContext().startActivity(loginIntent);
	}
}
