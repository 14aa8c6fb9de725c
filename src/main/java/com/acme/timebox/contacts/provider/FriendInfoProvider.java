/*
 * Reads and writes friend records in the FRIEND table of friends.db through one writable
 * connection opened in the constructor and held until close(). Conversion between rows and Friend
 * objects goes through Friend.creaeFromCursor and Friend.toContentValues. This class supplies the
 * SQL, the ordering and the uid key used by update and delete.
 */
package com.acme.timebox.contacts.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.acme.timebox.contacts.model.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友数据库 
 */
public class FriendInfoProvider {

    private FriendDBHelper dbHelper;
    private SQLiteDatabase database;

    public FriendInfoProvider(Context context) {
        super();
        this.dbHelper = new FriendDBHelper(context);
        this.database = dbHelper.getWritableDatabase();
    }

    public List<Friend> getFriends() {
        List<Friend> friends = new ArrayList<Friend>();
        Cursor cursor = database.query(FriendDBHelper.TAB_NAME_FRIEND, null,
                null, null, null, "", "pingyin asc,type asc");
        if (cursor.moveToFirst()) {
            do {
                friends.add(Friend.creaeFromCursor(cursor));

            } while (cursor.moveToNext());
        }
        cursor.close();
        return friends;
    }

    public void insert(Friend friend) {
        database.insert(FriendDBHelper.TAB_NAME_FRIEND, null, friend.toContentValues());

    }

    public boolean delete(String[] ids) {
        // One placeholder per id, so two ids give "uid in (?,?)".
        StringBuilder where = new StringBuilder("uid in (");
        for (int i = 0; i < ids.length; i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        where.append(")");
        int len = database.delete(FriendDBHelper.TAB_NAME_FRIEND, where.toString(), ids);

        // True only when as many rows were deleted as ids were given; because uid is not unique,
        // two rows sharing one uid also make the counts differ.
        return (len == ids.length) ? true : false;
    }

    public int update(Friend friend) {
        // Matches the uid column against friend.getId() and returns the number of rows changed.
        int res = database.update(FriendDBHelper.TAB_NAME_FRIEND, friend.toContentValues(), "uid = ?", new String[]{friend.getId()});
        return res;
    }

    public Cursor rawQuery(String sql,String[] arg){

       // The caller owns the returned cursor and must close it.
       return database.rawQuery(sql,arg);
    }

    public  List<Friend> query(String key ,boolean containsUnChecked){

        List<Friend> friends = new ArrayList<Friend>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(FriendDBHelper.TAB_NAME_FRIEND)
                .append(" where ")
                .append(containsUnChecked?"":"type ==  0 and ")
                .append(" ( nickName like ?")
                .append(" or nickName like ?")
                .append(" or tag like ?")
                .append(" or pingyin like ?")
                .append(" or backupname like ?")
                .append(" or mobile like ?")
                .append(" or backuppinyin like ? )");
        // The same "%key%" pattern fills all seven placeholders, so args needs one entry per like
        // clause.
        String pattern = "%" + key + "%";
        String[] args = { pattern, pattern, pattern, pattern, pattern, pattern, pattern };
        Cursor cursor = database.rawQuery(sql.toString(), args);
        if (cursor.moveToFirst()){
            do {
                friends.add(Friend.creaeFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return friends;
    }
    public void close() {
        database.close();
    }
}
