/*
 * Maps DataDay objects to rows of the day table reached through the ContentResolver at the
 * plan/day content URI, not through a database handle. insert and update write the same day
 * fields, and update also writes folded, flag and version. update matches on the row _id, delete
 * and single lookups match on _uid_day_id, and list lookups match on _planid. Both lookups build
 * objects through queryOne(Cursor), which reads the cursor's current row by column name.
 */
package com.acme.timebox.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.acme.timebox.protocol.data.DataDay;

import java.util.ArrayList;

public class DaoDay {

	
	/**
	 * _folded, _flag and _version are not written here; only update sets them. Returns the URI the
	 * provider gives for the new row.
	 */
	public static Uri insert(Context ctx, DataDay day) {
		ContentValues cv = new ContentValues();
		cv.put("_uid_day_id", day.getUid_day_id());
		cv.put("_planid", day.getPlanid());
		cv.put("_day_id", day.getDay_id());
		cv.put("_day_order", day.getDay_order());
		cv.put("_stopping_id", day.getStopping_id());
		cv.put("_stopping_name", day.getStopping_name());
		cv.put("_gdgps_x", day.getGdgps_x());
		// Spelled _gdgps_Y with a capital Y, the same as in update and queryOne(Cursor).
		cv.put("_gdgps_Y", day.getGdgps_y());
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/day");
		Uri insert_uri = ctx.getContentResolver().insert(uri, cv);
		return insert_uri;
	}

	public static int update(Context ctx, DataDay day) {
		ContentValues cv = new ContentValues();
		cv.put("_uid_day_id", day.getUid_day_id());
		cv.put("_planid", day.getPlanid());
		cv.put("_day_id", day.getDay_id());
		cv.put("_day_order", day.getDay_order());
		cv.put("_stopping_id", day.getStopping_id());
		cv.put("_stopping_name", day.getStopping_name());
		cv.put("_gdgps_x", day.getGdgps_x());
		cv.put("_gdgps_Y", day.getGdgps_y());
		cv.put("_folded", day.getFolded());
		cv.put("_flag", day.getFlag());
		cv.put("_version", day.getVersion());
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/day");
		String where = String.format("%s=?", "_id");
		// update needs the row _id from an earlier query, not the _uid_day_id used by the other
		// methods, and returns the number of rows changed.
		String[] selectionArgs = { String.valueOf(day.getId()) };
		int update_count = ctx.getContentResolver().update(uri, cv, where, selectionArgs);
		return update_count;
	}

	public static int delete(Context ctx, String uidDayId) {
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/day");
		String where = String.format("%s=?", "_uid_day_id");
		String[] selectionArgs = { uidDayId };
		int delete_count = ctx.getContentResolver().delete(uri, where, selectionArgs);
		return delete_count;
	}

	public static DataDay queryOne(Context ctx, String uidDayId) {
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/day");
		String[] projection = null;
		String selection = String.format("%s=?", "_uid_day_id");
		String[] selectionArgs = { uidDayId };
		String sortOrder = null;
		Cursor c = ctx.getContentResolver().query(uri, projection, selection, selectionArgs,
				sortOrder);
		// null when nothing matches; with several matches only the first row the provider returns
		// is used.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			DataDay day = queryOne(c);
			c.close();
			return day;
		} else {
			if (c != null) c.close();
			return null;
		}
	}

	/**
	 * Returns all days whose _planid equals planAndUserId, in no set order. Returns null, not an empty
	 * list, when none match.
	 */
	public static ArrayList<DataDay> queryAny(Context ctx, String planAndUserId) {
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/day");
		String[] projection = null;
		String selection = String.format("%s=?", "_planid");
		String[] selectionArgs = { planAndUserId };
		String sortOrder = null;
		Cursor c = ctx.getContentResolver().query(uri, projection, selection, selectionArgs,
				sortOrder);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			ArrayList<DataDay> list = new ArrayList<>();
			// Visits exactly getCount rows and advances after each, even after a failed read, so a
			// bad row is printed and skipped without ending the loop.
			for (int i = 0; i < c.getCount(); i++) {
				try {
					DataDay day = queryOne(c);
					list.add(day);
				} catch (Exception e) {
					e.printStackTrace();
				}
				c.moveToNext();
			}
			c.close();
			return list;
		} else {
			if (c != null) c.close();
			return null;
		}

	}

	/**
	 * Reads the cursor's current row and does not move it, so the caller positions the cursor
	 * first.
	 */
	public static DataDay queryOne(Cursor c) {
		DataDay day = new DataDay();
		// getColumnIndex gives -1 for a column absent from the cursor, and reading index -1
		// throws, so the cursor must hold every column named here; the lookups above pass a null
		// projection to get them all.
		day.setId(c.getString(c.getColumnIndex("_id")));
		day.setPlanid(c.getString(c.getColumnIndex("_planid")));
		day.setUid_day_id(c.getString(c.getColumnIndex("_uid_day_id")));
		day.setDay_id(c.getString(c.getColumnIndex("_day_id")));
		day.setDay_order(c.getInt(c.getColumnIndex("_day_order")));
		day.setStopping_id(c.getString(c.getColumnIndex("_stopping_id")));
		day.setStopping_name(c.getString(c.getColumnIndex("_stopping_name")));
		day.setGdgps_x(c.getDouble(c.getColumnIndex("_gdgps_x")));
		day.setGdgps_y(c.getDouble(c.getColumnIndex("_gdgps_Y")));
		day.setFolded(c.getInt(c.getColumnIndex("_folded")));
		day.setFlag(c.getInt(c.getColumnIndex("_flag")));
		day.setVersion(c.getString(c.getColumnIndex("_version")));
		return day;
	}

}
