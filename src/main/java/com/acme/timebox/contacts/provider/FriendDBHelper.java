/*
 * Creates the SQLite database friends.db at schema version 1 with two tables: FRIEND, used by
 * FriendInfoProvider, and CONTACTS, used by ContactsProvider. Both tables are built in onCreate,
 * which SQLiteOpenHelper runs when the database file is first created.
 */
package com.acme.timebox.contacts.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FriendDBHelper extends SQLiteOpenHelper {

   static final String TAB_NAME_FRIEND = "FRIEND";
   /**
    * Package-private, so only classes in this package use these table names.
    */
   static final String TAB_NAME_CONTACTS = "CONTACTS";

	public FriendDBHelper(Context context) {
		super(context, "friends.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

      StringBuilder sql = new StringBuilder();
		// FRIEND is keyed by an autoincrement id; uid, which FriendInfoProvider matches on, has no
		// unique constraint.
		sql.append("CREATE TABLE ").append("IF NOT EXISTS ")
         .append(TAB_NAME_FRIEND).append("(id integer primary key autoincrement ,")
         .append("uid varchar(50) ,")// userId
         .append("nickname varchar(20) ,")//name
         .append("backupname varchar(20) ,")
         .append("backuppinyin varchar(50) ,")
         .append("mobile varchar(20) ,")//电话
         .append("heading varchar ,")
         .append("pingyin varchar ,")
         .append("tag varchar ,")
         .append("tagcount  integer ,")
         .append("friendDesc varchar ,")
         .append("type integer)");
      db.execSQL(sql.toString());
      StringBuilder createTC = new StringBuilder();
      // Column order matters, because ContactsProvider reads these columns by position; the tab
      // characters are only whitespace inside the SQL.
      createTC.append("CREATE TABLE ")
              .append(" IF NOT EXISTS ")
              .append(TAB_NAME_CONTACTS)
              .append(" (")
              .append("strNumber \t\tvarchar(11) primary key not null, ")
              .append("strName \t\tnvarchar(32), ")
              .append("stNickName \t\tnvarchar(32), ")
              .append("strNote \t\t\tnvarchar(128), ")
              .append("strFullPinyin \t\tvarchar(32), ")
              .append("strSortkey \t\tvarchar(32), ")
              .append("strFirstLetters \tvarchar(32), ")
              .append("isMember \t\t\tinteger, ")
              .append("strIcon \t\t    ntext ")
              .append(");");
      db.execSQL(createTC.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
	}

}
