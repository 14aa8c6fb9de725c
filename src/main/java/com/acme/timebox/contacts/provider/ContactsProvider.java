/*
 * Stores and reads phone contacts in the CONTACTS table of friends.db, and keeps a contacts
 * timestamp in shared preferences. The constructor opens one writable connection through
 * FriendDBHelper and keeps it until close(), so every read and write method shares it. Rows map to
 * and from Friend objects, with strNumber, the mobile number, as the key for update and delete.
 * The timestamp pair stores a long under "contacts" in the "times" preferences file, apart from
 * the database.
 */
package com.acme.timebox.contacts.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.acme.timebox.contacts.model.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 *         read  contacts
 */
public class ContactsProvider {

	private FriendDBHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Kept only for the SharedPreferences lookups in the timestamp methods.
     */
    private Context context;

    public ContactsProvider(Context context) {
        super();
        this.context = context;
        this.dbHelper = new FriendDBHelper(context);
        
        // getWritableDatabase creates friends.db and runs FriendDBHelper.onCreate on first use, so
        // both tables exist before any query here.
        this.database = dbHelper.getWritableDatabase();
    }

    public List<Friend> getFriends() {

        List<Friend> friends = new ArrayList<Friend>();
        // A null column list selects every column, so the positional reads below depend on the
        // CONTACTS column order in FriendDBHelper: 0 strNumber, 1 strName, 2 stNickName, 4
        // strFullPinyin, 7 isMember, 8 strIcon.
        Cursor cursor = database.query(FriendDBHelper.TAB_NAME_CONTACTS, null,
                null, null, null, "", "strFirstLetters asc");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Friend friend = new Friend();
                friend.setMobile(cursor.getString(0));
                friend.setName(cursor.getString(1));
                friend.setNickname(cursor.getString(2));
                friend.setPingyin(cursor.getString(4));
                friend.setSystemUser(cursor.getInt(7) == 1);
                friend.setHeadimg(cursor.getString(8));

                friends.add(friend);

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return friends;
    }

    public void insert(Friend friend) {
        ContentValues values = new ContentValues();
        values.put("strNumber", friend.getMobile());
        values.put("strName", friend.getName());
        values.put("strIcon", friend.getHeadimg());
        values.put("strFullPinyin", friend.getPingyin());
        values.put("isMember", friend.isSystemUser() ? 1:0);
        values.put("stNickName", friend.getNickname());
        // strNumber is the primary key, and SQLiteDatabase.insert reports a rejected row, such as
        // an existing number, by returning -1 rather than throwing; that value is not passed on.
        database.insert(FriendDBHelper.TAB_NAME_CONTACTS, null, values);

    }

    public boolean delete(String[] ids) {
        // Adds one placeholder per id, so three ids give "strNumber in (?,?,?)" with the ids bound
        // in order.
        StringBuilder where = new StringBuilder("strNumber in (");
        for (int i = 0; i < ids.length; i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        where.append(")");
        int len = database.delete(FriendDBHelper.TAB_NAME_CONTACTS,
                where.toString(), ids);
        // True only when the deleted row count equals the number of ids, so an unknown or repeated
        // number makes it false even though the other rows are gone.
        return (len == ids.length) ? true : false;
    }

    public int update(Friend friend) {
        ContentValues values = new ContentValues();
        values.put("strNumber", friend.getMobile());
        values.put("strName", friend.getName());
        values.put("strIcon", friend.getHeadimg());
        values.put("strFullPinyin", friend.getPingyin());
        values.put("isMember", friend.isSystemUser() ? 1:0);
        values.put("stNickName", friend.getNickname());
        // Matches on the friend's current mobile number and returns the rows changed, 0 when no
        // row has that number.
        int res = database.update(FriendDBHelper.TAB_NAME_CONTACTS, values,
                "strNumber = ?", new String[] { friend.getMobile() });
        return res;
    }

    public long getLastModifiTime(){
        SharedPreferences sp = context.getSharedPreferences("times",Context.MODE_PRIVATE);

        // 0 when no timestamp has been saved yet.
        return sp.getLong("contacts",0);
    }
    public void setLastModifiTime(long time){

        SharedPreferences sp = context.getSharedPreferences("times",Context.MODE_PRIVATE);
        sp.edit().putLong("contacts",time).commit();
    }
    public  List<Friend> qurey(String key){

        List<Friend> friends = new ArrayList<Friend>();
        // Rows with isMember 1 are left out, and a NULL isMember also fails the != test in SQL.
        String sql = "SELECT * FROM "+FriendDBHelper.TAB_NAME_CONTACTS+" where  (strName like ? or stNickName like ? or strFullPinyin like ? or strNumber like ?) and isMember != 1 ";
        // Wraps the key for a substring match, so "li" becomes "%li%"; a % or _ inside the key
        // also acts as a wildcard.
        String pattern = "%" + key + "%";
        Cursor cursor = database.rawQuery(sql, new String[] { pattern, pattern, pattern, pattern });
        if (cursor.moveToFirst()){
            do {
                Friend friend = new Friend();
                friend.setMobile(cursor.getString(0));
                friend.setName(cursor.getString(1));
                friend.setBackupname(cursor.getString(2));
                friend.setPingyin(cursor.getString(4));
                friend.setSystemUser(cursor.getInt(7) == 1);
                friend.setHeadimg(cursor.getString(8));

                friends.add(friend);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return friends;
    }
    
    public void close() {
        database.close();
    }
}
