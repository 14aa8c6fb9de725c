/*
 * Default HttpCallBack that shows failures as short toasts on the application context and does
 * nothing on start or success.
 */
package com.acme.timebox.net.http;

import android.widget.Toast;

import com.acme.timebox.TimeBoxApplication;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class SimpleHttpCallback implements HttpCallBack {

	@Override
	public void onStart() {
	}
	
	@Override
	public void onFailer(String failerMsg) {
		Toast.makeText(TimeBoxApplication.getInstance(), failerMsg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSuccess(String result) {

	}

	@Override
	public void onError(HttpResponse response) {
		String msg;
		// Connection and timeout exceptions get fixed texts, and any other exception shows its own
		// message.
		if(response.getException() instanceof ConnectException){
			msg = "连接服务器失败";
		}else if(response.getException() instanceof SocketTimeoutException){
			msg = "连接超时";
		} else {
			msg = response.getException().getMessage();
		}
		Toast.makeText(TimeBoxApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}

}
