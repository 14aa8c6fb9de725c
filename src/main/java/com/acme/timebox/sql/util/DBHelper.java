/*
 * Opens gps.db through one process-wide helper bound to the application context. On first creation
 * it builds one table per TABLES entry, all with identical columns. When DB_VERSION rises,
 * onUpgrade drops every table and recreates it empty, so all stored points are lost.
 */
package com.acme.timebox.sql.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * GPS点的数据库: all_gps 记录的全部轨迹点, faild_gps 上传失败待重传的点; 两张表的列相同
 * (gpsx 经度, gpsy 纬度, t 时间毫秒, userid, goingid).
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "gps.db";
	private static final int DB_VERSION = 1;
	private static final String[] TABLES = { "all_gps", "faild_gps" };

	private static DBHelper instance;

	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			// The application context keeps the shared instance from holding on to an Activity.
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE " + table + " (gpsx REAL, gpsy REAL, t INTEGER, userid TEXT, goingid TEXT)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
