/*
 * On every broadcast it receives, if the device reports a network connection, it starts
 * TimeBoxService with the UPLOAD_GPS action; with no connection it does nothing.
 */
package com.acme.timebox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.acme.timebox.utils.SysUtil;

/**
 * 网络状态变化: 有网络连接时让TimeBoxService重传上传失败的GPS点.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SysUtil.isNetworkConnected(context)) {
			Intent service = new Intent(context, TimeBoxService.class);
			service.setAction(TimeBoxService.UPLOAD_GPS);
			context.startService(service);
		}
	}
}
