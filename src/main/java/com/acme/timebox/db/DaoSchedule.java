package com.acme.timebox.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.acme.timebox.protocol.data.DataSchedule;

/**
 * Static helpers that map DataSchedule to rows of the schedule table under the plan provider URI.
 * Update and delete both select rows by _id.
 */
public class DaoSchedule {
	
	/**
	 * 插入一条schedule记录
	 * @param context
	 * @param ds
	 */
	public static Uri insert(Context context,DataSchedule ds){
		
		// _folded, _version and _flag are not put on insert; only update writes them.
		ContentValues cv=new ContentValues();
		
		/**bridge 景点 方案id*/
		cv.put("_planid", ds.getPlanid());

		/**bridge 景点 天id*/
		cv.put("_day_id", ds.getDay_id());

		/**景点 id*/
		cv.put("_s_id", ds.getS_id());

		/**景点 在同一天内 的顺序*/
		cv.put("_s_order", ds.getS_order());

		/**景点 类型*/
		cv.put("_s_type", ds.getS_type());

		cv.put("_s_name", ds.getS_name());
		
		cv.put("_s_code", ds.getS_code());

		cv.put("_d_type", ds.getD_type());
		/**景点 默认图片 url*/
		cv.put("_url", ds.getUrl());

		/**gdgps_x*/
		cv.put("_gdgps_x", ds.getGdgps_x());

		/**gdgps_y*/
		cv.put("_gdgps_y", ds.getGdgps_y());

		Uri uri=Uri.parse("content://com.acme.timebox.provider/plan/schedule");
		
		Uri insert_uri=context.getContentResolver().insert(uri, cv);
		
		return insert_uri;
	}
	
	/**
	 * 更新一条schedule记录
	 * @param context
	 * @param ds
	 * @return
	 */
	public static int update(Context context, DataSchedule ds) {
		ContentValues cv = new ContentValues();
		
		/**bridge 景点 方案id*/
		cv.put("_planid", ds.getPlanid());

		/**bridge 景点 天id*/
		cv.put("_day_id", ds.getDay_id());

		/**景点 id*/
		cv.put("_s_id", ds.getS_id());

		/**景点 在同一天内 的顺序*/
		cv.put("_s_order", ds.getS_order());

		/**景点 类型*/
		cv.put("_s_type", ds.getS_type());

		cv.put("_s_name", ds.getS_name());
		
		cv.put("_s_code", ds.getS_code());
		
		cv.put("_d_type", ds.getD_type());
		/**景点 默认图片 url*/
		cv.put("_url", ds.getUrl());

		cv.put("_gdgps_x", ds.getGdgps_x());
		cv.put("_gdgps_y", ds.getGdgps_y());
		cv.put("_folded", ds.getFolded());

		cv.put("_folded", ds.getFolded());
		cv.put("_version", ds.getVersion());
		cv.put("_flag", ds.getFlag());
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/schedule");
		
		String where = String.format("%s=?", "_id");
		
		// The row is chosen by ds.getId(), not by the plan or day id put above.
		String[] selectionArgs = new String[]{String.valueOf(ds.getId())};

		// Returns the number of rows changed, which is 0 when no row has that _id.
		int update_count = context.getContentResolver().update(uri, cv,where,selectionArgs);
		
		return update_count;
	}
	
	
	
	/**
	 * 删除一条schedule记录
	 * @param context
	 * @param scheduleId
	 * @return
	 */
	public static int delete(Context context, String scheduleId) {
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/schedule");
		
		String where = String.format("%s=?", "_id");
		String[] selectionArgs = new String[] { scheduleId };
		
		int delete_count = context.getContentResolver().delete(uri, where, selectionArgs);
		return delete_count;
	}
	
	
	/**
	 * cursor游标查询
	 * @param c
	 * @return
	 */
	public static DataSchedule queryOne(Cursor c) {
		// Reads the current row without moving or closing the cursor. The caller owns positioning
		// and closing.
		DataSchedule ds = new DataSchedule();
		
		ds.setId(c.getString(c.getColumnIndex("_id")));

		/**bridge 景点 方案id*/
		ds.setPlanid(c.getString(c.getColumnIndex("_planid")));
		
		/**bridge 景点 天id*/
		ds.setDay_id(c.getString(c.getColumnIndex("_day_id")));

		/**景点 id*/
		ds.setS_id(c.getString(c.getColumnIndex("_s_id")));

		/**景点 在同一天内 的顺序*/
		ds.setS_order(c.getInt(c.getColumnIndex("_s_order")));

		/**景点 类型*/
		ds.setS_type(c.getInt(c.getColumnIndex("_s_type")));

		
		ds.setS_name(c.getString(c.getColumnIndex("_s_name")));
		
		ds.setS_code(c.getString(c.getColumnIndex("_s_code")));

		ds.setD_type(c.getInt(c.getColumnIndex("_d_type")));		
		/**景点 默认图片 url*/
		ds.setUrl(c.getString(c.getColumnIndex("_url")));
		
		ds.setGdgps_x(c.getDouble(c.getColumnIndex("_gdgps_x")));
		
		ds.setGdgps_y(c.getDouble(c.getColumnIndex("_gdgps_y")));
		
		ds.setFolded(c.getInt(c.getColumnIndex("_folded")));
		
		ds.setFlag(c.getInt(c.getColumnIndex("_flag")));
		
		ds.setVersion(c.getString(c.getColumnIndex("_version")));
		
		return ds;
	}
	
}
