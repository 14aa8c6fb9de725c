/*
 * Maps DataFile objects to rows of the table reached through the ContentResolver at the
 * plan/note/file content URI. Rows are keyed three ways: update and delete use the row _id, a
 * single lookup uses _file_id, and list lookups use _ownerid. Both lookups share queryOne(Cursor)
 * to turn the current row into a DataFile.
 */
package com.acme.timebox.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.acme.timebox.protocol.data.DataFile;

import java.util.ArrayList;

public class DaoNoteFile {
	public static Uri insert(Context ctx, DataFile df) {
		ContentValues cv = new ContentValues();
		cv.put("_file_id", df.getFileid());
		cv.put("_filename", df.getFilename());
		cv.put("_fileurl", df.getFileurl());
		cv.put("_filesize", df.getFilesize());
		cv.put("_ownerid", df.getOwnerid());
		cv.put("_ownertype", df.getOwnertype());
		cv.put("_flag", df.getFlag());
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/note/file");
		Uri insert_uri = ctx.getContentResolver().insert(uri, cv);
		return insert_uri;
	}
	
	public static int update(Context ctx, DataFile df) {
		ContentValues cv = new ContentValues();
		cv.put("_file_id", df.getFileid());
		cv.put("_filename", df.getFilename());
		cv.put("_fileurl", df.getFileurl());
		cv.put("_filesize", df.getFilesize());
		cv.put("_ownerid", df.getOwnerid());
		cv.put("_ownertype", df.getOwnertype());
		
		cv.put("_flag", df.getFlag());
		
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/note/file");
		String where = String.format("%s=?", "_id");
		// update and delete match on the row _id, so df must carry the _id filled in by
		// queryOne(Cursor); the result is the number of rows changed.
		String[] selectionArgs = { String.valueOf(df.getId()) };
		int update_count = ctx.getContentResolver().update(uri, cv, where, selectionArgs);
		return update_count;
	}
	
	public static int delete(Context ctx, String id) {
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/note/file");
		String where = String.format("%s=?", "_id");
		// Takes the row _id as a string, not the _file_id used by queryOne(Context, String).
		String[] selectionArgs = { id };
		int delete_count = ctx.getContentResolver().delete(uri, where, selectionArgs);
		return delete_count;
	}
	
	public static ArrayList<DataFile> queryAny(Context ctx, String owner_id) {
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/note/file");
		String[] projection = null;
		String selection = String.format("%s=?", "_ownerid");
		String[] selectionArgs = { owner_id };
		String sortOrder = null;
		Cursor c = ctx.getContentResolver().query(uri, projection, selection, selectionArgs,
				sortOrder);
		// null, not an empty list, when the owner has no files.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			ArrayList<DataFile> list = new ArrayList<>();
			// Advances after every row, even one that throws while being read, so a bad row is
			// printed and skipped and the others are still returned.
			for (int i = 0; i < c.getCount(); i++) {
				try {
					DataFile df = queryOne(c);
					list.add(df);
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
	
	public static DataFile queryOne(Context ctx, String fileid) {
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/note/file");
		String[] projection = null;
		String selection = String.format("%s=?", "_file_id");
		String[] selectionArgs = { fileid };
		String sortOrder = null;
		Cursor c = ctx.getContentResolver().query(uri, projection, selection, selectionArgs,
				sortOrder);
		// null when no row has this _file_id; if several do, the first one returned is used.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			DataFile file = queryOne(c);
			c.close();
			return file;
		} else {
			if (c != null) c.close();
			return null;
		}
	}
	
	/**
	 * Reads only the current row and leaves the cursor where it is; _filesize is read as a long,
	 * and a column missing from the cursor makes the read throw.
	 */
	public static DataFile queryOne(Cursor c) {
		DataFile df=new DataFile();
		df.setId(c.getString(c.getColumnIndex("_id")));
		df.setFileid(c.getString(c.getColumnIndex("_file_id")));
		df.setFilename(c.getString(c.getColumnIndex("_filename")));
		df.setFilesize(c.getLong(c.getColumnIndex("_filesize")));
		df.setFileurl(c.getString(c.getColumnIndex("_fileurl")));
		df.setOwnerid(c.getString(c.getColumnIndex("_ownerid")));
		df.setOwnertype(c.getInt(c.getColumnIndex("_ownertype")));
		df.setFlag(c.getInt(c.getColumnIndex("_flag")));
		return df;
	}
}
