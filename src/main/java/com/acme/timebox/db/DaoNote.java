/*
 * Maps DataNote objects to rows of the note table reached through the ContentResolver at the
 * plan/note content URI. Every write and single lookup here is keyed on _uid_note_id, and lists
 * are fetched by _uid_owner_id. Both lookups share queryOne(Cursor), which maps the cursor's
 * current row by column name.
 */
package com.acme.timebox.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.acme.timebox.protocol.data.DataNote;

import java.util.ArrayList;

public class DaoNote {
	
	/**
	 * _note_version and _flag are not written on insert; only update sets them.
	 */
	public static Uri insert(Context ctx, DataNote note) {
		ContentValues cv = new ContentValues();
		cv.put("_uid_note_id", note.getUid_note_id());
		cv.put("_uid_owner_id", note.getUid_owner_id());
		cv.put("_note_id", note.getNote_id());
		cv.put("_file_count", note.getFiles_count());
		cv.put("_note_info", note.getNote_info());
		cv.put("_owner_id", note.getOwner_id());
		cv.put("_owner_type", note.getOwner_type());
		cv.put("_note_shorttext", note.getNote_shorttext());
		cv.put("_local_path", note.getLocal_path());
		cv.put("_note_type", note.getNote_type());
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/note");
		Uri insert_uri = ctx.getContentResolver().insert(uri, cv);
		return insert_uri;
	}
	
	public static int update(Context ctx, DataNote note) {
		ContentValues cv = new ContentValues();
		cv.put("_uid_note_id", note.getUid_note_id());
		cv.put("_uid_owner_id", note.getUid_owner_id());
		// Written from getFiles_count and read back with getString in queryOne(Cursor).
		cv.put("_file_count", note.getFiles_count());

		cv.put("_note_id", note.getNote_id());
		cv.put("_note_info", note.getNote_info());
		cv.put("_owner_id", note.getOwner_id());
		cv.put("_owner_type", note.getOwner_type());
		cv.put("_note_shorttext", note.getNote_shorttext());
		cv.put("_local_path", note.getLocal_path());
		cv.put("_note_type", note.getNote_type());
		cv.put("_note_version", note.getNote_version());
		
		cv.put("_flag", note.getFlag());
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/note");
		
		String where = String.format("%s=?", "_uid_note_id");
		// Matches by _uid_note_id and rewrites that column with the same value; returns the number
		// of rows changed, 0 when the note is absent.
		String[] selectionArgs = { note.getUid_note_id() };
		int update_count = ctx.getContentResolver().update(uri, cv, where, selectionArgs);
		return update_count;
	}
	
	public static int delete(Context ctx, String uidNoteId) {
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/note");
		String where = String.format("%s=?", "_uid_note_id");
		String[] selectionArgs = { uidNoteId };
		int delete_count = ctx.getContentResolver().delete(uri, where, selectionArgs);
		return delete_count;
	}
	
	public static ArrayList<DataNote> queryAny(Context ctx, String uidOwnerId) {
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/note");
		String[] projection = null;
		String selection = String.format("%s=?", "_uid_owner_id");
		String[] selectionArgs = { uidOwnerId };
		// An owner's notes come back ordered by _note_type, lowest first.
		String sortOrder = "_note_type" + " ASC ";
		Cursor c = ctx.getContentResolver().query(uri, projection, selection, selectionArgs,
				sortOrder);
		// An owner with no notes yields null rather than an empty list, so callers must check for
		// null.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			ArrayList<DataNote> list = new ArrayList<>();
			// Visits getCount rows and moves on after each, even when a row throws, so a row that
			// can't be read is printed and dropped while the rest are kept.
			for (int i = 0; i < c.getCount(); i++) {
				try {
					DataNote dd = queryOne(c);
					list.add(dd);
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
	
	public static DataNote queryOne(Context ctx, String uidNoteId) {
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan/note");
		String[] projection = null;
		String selection = String.format("%s=?", "_uid_note_id");
		String[] selectionArgs = { uidNoteId };
		String sortOrder = null;
		Cursor c = ctx.getContentResolver().query(uri, projection, selection, selectionArgs,
				sortOrder);
		// null when no note has this id; with several matches the first row returned is used.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			DataNote note = queryOne(c);
			c.close();
			return note;
		} else {
			if (c != null) c.close();
			return null;
		}
	}
	
	/**
	 * Reads the current row without moving the cursor; every named column must be in the cursor,
	 * since a missing one gives index -1 and the read throws.
	 */
	public static DataNote queryOne(Cursor c) {
		DataNote dn = new DataNote();
		dn.setUid_note_id(c.getString(c.getColumnIndex("_uid_note_id")));
		dn.setUid_owner_id(c.getString(c.getColumnIndex("_uid_owner_id")));
		dn.setId(c.getString(c.getColumnIndex("_id")));
		dn.setFiles_count(c.getString(c.getColumnIndex("_file_count")));
		dn.setNote_id(c.getString(c.getColumnIndex("_note_id")));
		dn.setNote_info(c.getString(c.getColumnIndex("_note_info")));
		dn.setOwner_id(c.getString(c.getColumnIndex("_owner_id")));
		dn.setOwner_type(c.getInt(c.getColumnIndex("_owner_type")));
		dn.setNote_type(c.getInt(c.getColumnIndex("_note_type")));
		dn.setNote_shorttext(c.getString(c.getColumnIndex("_note_shorttext")));
		dn.setLocal_path(c.getString(c.getColumnIndex("_local_path")));
		dn.setNote_version(c.getString(c.getColumnIndex("_note_version")));
		dn.setFlag(c.getInt(c.getColumnIndex("_flag")));
		return dn;
	}
}
