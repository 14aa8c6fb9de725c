/*
 * Full-screen splash that decides where the app goes next. On a first launch, judged by a stored
 * preference, mHandler opens GuideActivity after 3 s. Otherwise a stored token is checked with the
 * server before jump opens MainActivity. The server reply can clear the stored user or save the
 * current going id. A reply, a failure or an error each ends in jump, which keeps the splash up
 * for at least 2 s.
 */
package com.acme.timebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.acme.timebox.ab.util.AbImageUtil;
import com.acme.timebox.guide.GuideActivity;
import com.acme.timebox.net.http.HttpResponse;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONObject;

public class SplashActivity extends Activity {

	long time;
	private static final String SHAREDPREFERENCES_NAME = "my_pref";    
    private static final String KEY_GUIDE_ACTIVITY = "guide_activity";   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ImageView splashImageView = new ImageView(this);
		 splashImageView.setBackground(AbImageUtil.getBitmapDrawable(this,
				 R.drawable.ic_splash_bg));
		 ViewGroup.LayoutParams spLayoutParams = new
		 ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		 ViewGroup.LayoutParams.MATCH_PARENT);
		 setContentView(splashImageView, spLayoutParams);
		 
		 boolean mFirst = isFirstEnter(SplashActivity.this,
					SplashActivity.this.getClass().getName());

			checkVersion();
			// jump measures how long the splash has been shown from this moment.
			time = System.currentTimeMillis();
			if (mFirst) {// 第一次进入程序
				Log.i("mFirst", mFirst + "");
				mHandler.sendEmptyMessageDelayed(1000, 3000);
			} else {
				// 跳转到主界面
				checkToken();

			}
	}
	
	/**
	 * Message 1000 opens GuideActivity and closes the splash. Any other code only gets the base
	 * handling.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				Log.i("1111", "anketai");
				Intent mIntent = new Intent();
				mIntent.setClass(SplashActivity.this, GuideActivity.class);
				startActivity(mIntent);
				finish();
				break;
			}

			super.handleMessage(msg);
		};
	};
	
	 /**
	  * Returns true unless guide_activity holds "false" (case ignored), so a missing or empty
	  * value counts as a first launch. A null context or an empty class name returns false.
	  */
	 private boolean isFirstEnter(Context context, String className) {    
	        if (context == null || className == null|| "".equalsIgnoreCase(className))    
	            return false;    
	        String mResultStr = context.getSharedPreferences(SHAREDPREFERENCES_NAME,    
	                Context.MODE_PRIVATE).getString(KEY_GUIDE_ACTIVITY, "");
	        if (mResultStr.equalsIgnoreCase("false"))    
	            return false;    
	        else    
	            return true;    
	    }    

	void checkVersion() {
	}

	/**
	 * The delay is what remains of 2000 ms since onCreate, or 0 once that has passed. With 500 ms
	 * elapsed it waits 1500 ms; with 2500 ms elapsed it starts MainActivity at once.
	 */
	void jump() {
		long time_c = System.currentTimeMillis() - time;

		this.getWindow()
				.getDecorView()
				.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),
								MainActivity.class);
						startActivity(intent);
						finish();
					}
				}, time_c > 2000 ? 0 : 2000 - time_c);
	}
	void checkToken(){
		// The server check runs only when both a phone and a token are stored. Otherwise the
		// splash goes straight to jump.
		if (!TextUtils.isEmpty(UserInfo.getUserPhone(getApplicationContext()))
				&& !TextUtils.isEmpty(UserInfo.getToken(getApplicationContext()))) {
			RequestHelper.checkToken(new SimpleHttpCallback() {
				@Override
				public void onSuccess(String result) {
					super.onSuccess(result);
					try {
						JSONObject j = JSONObject.parseObject(result);
						// Status "3" wipes the stored user data, and any other status saves
						// curr_goingid. A parse error or a missing status throws, the exception is
						// swallowed, and jump still runs.
						if (j.getString("status").equals("3")) {
							UserInfo.clear(getApplicationContext());
						} else {
							// 当前执行任务
							String goingId = j.getString("curr_goingid");
							UserInfo.setCurGoningId(getApplicationContext(), goingId);
						}
					} catch (Exception e) {
					}
					jump();
				}

				@Override
				public void onFailer(String failerMsg) {
					super.onFailer(failerMsg);
					jump();
				}

				@Override
				public void onError(HttpResponse errorResponse) {
					super.onError(errorResponse);
					jump();
				}
			});
		}else{
			jump();
		}
	}

}
