package com.acme.timebox.go;

import android.content.Context;
import android.database.Cursor;

import com.acme.timebox.sql.util.DBdetail;
import com.acme.timebox.sql.util.GPSbean;
import com.acme.timebox.utils.UserInfo;

import java.util.ArrayList;

/**
 * The GPS store behind GoTrackFragment.ouBufferDraw:
 * getTimeBoxApplication(context).dbManager.getDbManager_gps(..) all lead to this one object, which
 * reads and deletes the current user's all_gps points that GoManager keeps through sql.util.DBdetail.
 */
public class TimeBoxApplicationManager {
	private static final TimeBoxApplicationManager instance = new TimeBoxApplicationManager();

	public final TimeBoxApplicationManager dbManager = this;

	private Context context;

	public static TimeBoxApplicationManager getInstance() {
		return instance;
	}

	public TimeBoxApplicationManager getTimeBoxApplication(Context context) {
		this.context = context.getApplicationContext();
		return this;
	}

	public TimeBoxApplicationManager getDbManager_gps(boolean writable) {
		return this;
	}

	/** The recorded points of this going, newest first. */
	public ArrayList<GPSbean> getOutBufferGps(String goingId) {
		ArrayList<GPSbean> beans = new ArrayList<GPSbean>();
		Cursor cursor = new DBdetail(context).querySQL("all_gps", goingId, UserInfo.getUserId(context), -1L);
		while (cursor.moveToNext()) {
			GPSbean bean = new GPSbean();
			bean.setGpsx(cursor.getDouble(0));
			bean.setGpsy(cursor.getDouble(1));
			bean.setT(cursor.getLong(2));
			beans.add(0, bean);
		}
		cursor.close();
		return beans;
	}

	public void deleteOutOfBufferGps(String goingId) {
		new DBdetail(context).deleteSQL("all_gps", "null", "null", "null", UserInfo.getUserId(context), goingId);
	}
}
