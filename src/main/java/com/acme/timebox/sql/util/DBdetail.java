/*
 * Reads and writes the GPS point tables through the shared DBHelper's writable database; each
 * method takes the table name, so one code path serves every table.
 */
package com.acme.timebox.sql.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 读写DBHelper中的GPS表(table 为 "all_gps" 或 "faild_gps").
 */
public class DBdetail {
	private static final String[] COLUMNS = { "gpsx", "gpsy", "t", "userid", "goingid" };

	private SQLiteDatabase db;

	public DBdetail(Context context) {
		db = DBHelper.getInstance(context).getWritableDatabase();
	}

	/**
	 * 插入GPS点(三个数组一一对应), 只插入时间晚于lt的点.
	 */
	public void insertSQL(String table, Double[] gpsx, Double[] gpsy, Long[] t, String userid, String goingid, long lt) {
		// If any insert throws, endTransaction runs without setTransactionSuccessful and the whole
		// batch rolls back.
		db.beginTransaction();
		try {
			// Indexed by t, so gpsx and gpsy need at least as many entries; with t = {100, 200,
			// 300} and lt = 200 only the third point is stored.
			for (int i = 0; i < t.length; i++) {
				if (t[i] > lt) {
					ContentValues cv = new ContentValues();
					cv.put("gpsx", gpsx[i]);
					cv.put("gpsy", gpsy[i]);
					cv.put("t", t[i]);
					cv.put("userid", userid);
					cv.put("goingid", goingid);
					db.insert(table, null, cv);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 该用户在该旅行中时间晚于lasttime的点(lasttime为-1时为全部), 按时间排序;
	 * 列依次为 0 gpsx, 1 gpsy, 2 t, 3 userid, 4 goingid.
	 */
	public Cursor querySQL(String table, String goingid, String userid, long lasttime) {
		// The time is bound as text, but the column's integer affinity makes SQLite compare it as
		// a number; the caller closes the cursor.
		return db.query(table, COLUMNS, "goingid = ? AND userid = ? AND t > ?",
				new String[] { goingid, userid, String.valueOf(lasttime) }, null, null, "t");
	}

	/**
	 * 删除各列等于所给值的点; 值为字符串"null"的列不作为条件.
	 */
	public void deleteSQL(String table, String gpsx, String gpsy, String t, String userid, String goingid) {
		String[] values = { gpsx, gpsy, t, userid, goingid };
		StringBuilder where = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		for (int i = 0; i < COLUMNS.length; i++) {
			if (!"null".equals(values[i])) {
				where.append(where.length() == 0 ? "" : " AND ").append(COLUMNS[i]).append(" = ?");
				args.add(values[i]);
			}
		}
		db.delete(table, where.length() == 0 ? null : where.toString(), args.toArray(new String[args.size()]));
	}
}
