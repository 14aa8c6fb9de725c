/*
 * Exposes the app's plan data through a ContentProvider backed by an SQLite database that
 * TimeBoxDBHelper creates on first open. uriMatcher maps each request URI to a numeric code, the
 * code picks one table name, and the call goes straight to SQLiteDatabase with the caller's
 * selection, arguments, values and sort order. Delete, update and successful inserts notify the
 * content resolver, and query registers the returned cursor on the request URI, so observers hear
 * about changes made through this provider. Deleting a plan row also deletes its dependent rows
 * through a trigger installed with the schema.
 */
package com.acme.timebox.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.acme.timebox.db.TimeBoxProject.PlanColumns;
import com.acme.timebox.db.TimeBoxProject.PlanDayColumns;
import com.acme.timebox.db.TimeBoxProject.PlanMemberColumns;
import com.acme.timebox.db.TimeBoxProject.PlanNoteColumns;
import com.acme.timebox.db.TimeBoxProject.PlanNoteFileColumns;
import com.acme.timebox.db.TimeBoxProject.PlanScheduleColumns;

public class TimeBoxProvider extends ContentProvider {
    /**
     * Every matcher pattern and PLAN_URI are built on this string, so a URI with any other
     * authority matches no pattern.
     */
    public static final String AUTHORITY = "com.acme.timebox.provider";

    /**
     * Created in onCreate and used by query, insert, update and delete; the database itself is
     * opened lazily on the first getWritableDatabase call.
     */
    private TimeBoxDBHelper mTimeBoxDBHelper;

    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes the helper run onUpgrade, which
     * drops every table and rebuilds them empty.
     */
    public static final int VERSION = 1;

    public static final String DB_NAME = "time_box";

    /**
     * 表_tb_plan的名称
     */
    public static final String TB_PLAN_NAME = "_tb_plan";

    /**
     * 表_tb_plan_day的名称
     */
    public static final String TB_PLAN_DAY_NAME = "_tb_plan_day";

    /**
     * 表_tb_plan_detail的名称
     */
    public static final String TB_PLAN_DETAIL_NAME = "_tb_plan_detail";

    /**
     * 表_tb_plan_schedule的名称
     */
    public static final String TB_PLAN_SCHEDULE_NAME = "_tb_plan_schedule";

    /**
     * 表_tb_plan_node的名称
     */
    public static final String TB_PLAN_NOTE_NAME = "_tb_plan_node";

    /**
     * 表_tb_plan_member的名称
     */
    public static final String TB_PLAN_MEMBER_NAME = "_tb_plan_member";

    /**
     * 表_tb_plan_node_file的名称
     */
    public static final String TB_PLAN_NOTE_FILE_NAME = "_tb_plan_node_file";

    /**
     * 删除计划记录的触发器名称
     */
    private static final String DELETE_PLAN_TRIGGER_NAME = "_delete_plan_trigger";

    /**
     * Match codes: each table has a base code for its collection path and base + 1 for the same
     * path with a numeric id, so plan matches 1000 and plan/7 matches 1001.
     */
    public static final int AUTHORITY_PLAN = 1000;

    public static final int AUTHORITY_PLAN_DAY = 3000;

    public static final int AUTHORITY_PLAN_DETAIL = 2000;

    public static final int AUTHORITY_PLAN_SCHEDULE = 4000;

    public static final int AUTHORITY_PLAN_NOTE = 5000;

    public static final int AUTHORITY_PLAN_MEMBER = 6000;

    public static final int AUTHORITY_PLAN_NOTE_FILE = 7000;

    /**
     * With NO_MATCH as the root code, match returns -1 for any URI that fits no pattern.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // Registered once at class load; # matches digits only, so plan/note/file is never read as
        // plan/note/#: it maps to 7000, while plan/note/file/3 maps to 7001.
        uriMatcher.addURI(AUTHORITY, "plan", AUTHORITY_PLAN);
        uriMatcher.addURI(AUTHORITY, "plan/#", AUTHORITY_PLAN + 1);

        uriMatcher.addURI(AUTHORITY, "plan/detail", AUTHORITY_PLAN_DETAIL);
        uriMatcher.addURI(AUTHORITY, "plan/detail/#", AUTHORITY_PLAN_DETAIL + 1);

        uriMatcher.addURI(AUTHORITY, "plan/day", AUTHORITY_PLAN_DAY);
        uriMatcher.addURI(AUTHORITY, "plan/day/#", AUTHORITY_PLAN_DAY + 1);

        uriMatcher.addURI(AUTHORITY, "plan/schedule", AUTHORITY_PLAN_SCHEDULE);
        uriMatcher.addURI(AUTHORITY, "plan/schedule/#", AUTHORITY_PLAN_SCHEDULE + 1);

        uriMatcher.addURI(AUTHORITY, "plan/note", AUTHORITY_PLAN_NOTE);
        uriMatcher.addURI(AUTHORITY, "plan/note/#", AUTHORITY_PLAN_NOTE + 1);

        uriMatcher.addURI(AUTHORITY, "plan/member", AUTHORITY_PLAN_MEMBER);
        uriMatcher.addURI(AUTHORITY, "plan/member/#", AUTHORITY_PLAN_MEMBER + 1);

        uriMatcher.addURI(AUTHORITY, "plan/note/file", AUTHORITY_PLAN_NOTE_FILE);
        uriMatcher.addURI(AUTHORITY, "plan/note/file/#", AUTHORITY_PLAN_NOTE_FILE + 1);
    }

    public static final Uri PLAN_URI = Uri.parse("content://" + AUTHORITY + "/"
            + "plan");

    /**
     * Builds the schema on first open and rebuilds it on a version change. Every table gets an _id
     * integer autoincrement key, matching BaseColumns._ID, and every other column is declared
     * text, including coordinates, day counts and flags.
     */
    public class TimeBoxDBHelper extends SQLiteOpenHelper {

        public TimeBoxDBHelper(Context context) {
            super(context, DB_NAME, null, VERSION);
        }

        /**
         * Required columns here are the plan and user ids, the combined key, the name, the day
         * count, both places with their ids and coordinates, the depart time, the create time and
         * the last modify time. An insert that lacks any of them, or that repeats an existing
         * UID_PLAN_ID, makes insert return -1, so no row is added and nothing is notified.
         */
        private final void createPlanTable(SQLiteDatabase db) {
            StringBuffer sql = new StringBuffer();
            sql.append("create table if not exists ");
            sql.append(TB_PLAN_NAME);
            sql.append("(_id integer primary key autoincrement,");
            sql.append(PlanColumns.PLAN_ID + " text not null,");
            sql.append(PlanColumns.USER_ID + " text not null,");
            sql.append(PlanColumns.UID_PLAN_ID + " text not null unique,");
            sql.append(PlanColumns.GOING_AND_USER_ID + " text,");
            sql.append(PlanColumns.TRAVEL_AND_USER_ID + " text,");
            sql.append(PlanColumns.GOING_ID + " text,");
            sql.append(PlanColumns.TRAVEL_ID + " text,");
            sql.append(PlanColumns.NEW_MESSAGE + " text,");
            sql.append(PlanColumns.NEW_TEAM + " text,");
            sql.append(PlanColumns.NEW_CONTENT + " text,");
            sql.append(PlanColumns.PLAN_CHOICE + " text,");
            sql.append(PlanColumns.FILE_STATUS + " text,");
            sql.append(PlanColumns.PLAN_NAME + " text  not null,");
            sql.append(PlanColumns.TRAVEL_DAY + " text not null,");
            sql.append(PlanColumns.DEPART_PLACE + " text not null,");
            sql.append(PlanColumns.DEPART_PLACE_ID + " text not null,");
            sql.append(PlanColumns.DEPART_PLACE_GDGPS_X + " text not null,");
            sql.append(PlanColumns.DEPART_PLACE_GDGPS_Y + " text not null,");
            sql.append(PlanColumns.DEST_PLACE + " text not null,");
            sql.append(PlanColumns.DEST_PLACE_ID + " text not null,");
            sql.append(PlanColumns.DEST_PLACE_GDGPS_X + " text not null,");
            sql.append(PlanColumns.DEST_PLACE_GDGPS_Y + " text not null,");
            sql.append(PlanColumns.DEPART_TIME + " text not null,");
            sql.append(PlanColumns.PLAN_PIC + " text default 0,");
            sql.append(PlanColumns.FILE_ID + " text,");
            sql.append(PlanColumns.CHAT_ID + " text,");
            sql.append(PlanColumns.LOCAL_PLAN_PIC + " text default 0,");
            sql.append(PlanColumns.TYPE + " text default 0,");
            // New plans start with state 1, while the other defaulted columns start at 0.
            sql.append(PlanColumns.STATE + " text default 1,");
            sql.append(PlanColumns.AUTHOR + " text,");
            sql.append(PlanColumns.CREATE_TIME + " text not null,");
            sql.append(PlanColumns.FLAG + " text default 0,");
            sql.append(PlanColumns.VERSION + " text default 0,");
            sql.append(PlanColumns.LAST_MODIFY_TIME + " text not null");
            sql.append(");");
            db.execSQL(sql.toString());
        }

        /**
         * Day rows hold their plan under _planid, declared as a reference to _tb_plan(_id);
         * UID_DAY_ID must be unique, and DAY_ID and DAY_ORDER are required.
         */
        private final void createPlanDayTable(SQLiteDatabase db) {
            StringBuffer sql = new StringBuffer();
            sql.append("create table if not exists ");
            sql.append(TB_PLAN_DAY_NAME);
            sql.append("(_id integer primary key autoincrement,");
            sql.append(PlanColumns.PLAN_ID
                    + " text references _tb_plan(_id) on delete cascade on update cascade,");
            sql.append(PlanDayColumns.UID_DAY_ID + " text not null unique,");
            sql.append(PlanDayColumns.DAY_ID + " text not null,");
            sql.append(PlanDayColumns.DAY_ORDER + " text not null,");
            sql.append(PlanDayColumns.STOPPING_ID + " text,");
            sql.append(PlanDayColumns.STOPPING_NAME + " text,");
            sql.append(PlanDayColumns.GDGPS_X + " text,");
            sql.append(PlanDayColumns.GDGPS_Y + " text,");
            sql.append(PlanDayColumns.FOLDED + " text default 0,");
            sql.append(PlanDayColumns.VERSION + " text default 0,");
            sql.append(PlanDayColumns.FLAG + " text default 0");
            sql.append(")");
            db.execSQL(sql.toString());
        }

        /**
         * Schedule rows link to a plan through _planid, declared against _tb_plan(_planid), and to
         * a day through _day_id, declared against _tb_plan_day(_id); S_ID must be unique, and
         * S_ORDER and S_TYPE are required.
         */
        private final void createPlanScheduleTable(SQLiteDatabase db) {
            StringBuffer sql = new StringBuffer();
            sql.append("create table if not exists ");
            sql.append(TB_PLAN_SCHEDULE_NAME);
            sql.append("(_id integer primary key autoincrement,");
            sql
                    .append(PlanColumns.PLAN_ID
                            + " text references _tb_plan(_planid) on delete cascade on update cascade,");
            sql
                    .append(PlanDayColumns.DAY_ID
                            + " text references _tb_plan_day(_id) on delete cascade on update cascade,");
            sql.append(PlanScheduleColumns.S_ID + " text not null unique,");
            sql.append(PlanScheduleColumns.S_ORDER + " text not null,");
            sql.append(PlanScheduleColumns.S_TYPE + " text not null,");
            sql.append(PlanScheduleColumns.S_NAME + " text,");
            sql.append(PlanScheduleColumns.S_CODE + " text,");
            sql.append(PlanScheduleColumns.S_URL + " text,");
            sql.append(PlanScheduleColumns.D_TYPE + " text,");
            sql.append(PlanScheduleColumns.GDGPS_X + " text,");
            sql.append(PlanScheduleColumns.GDGPS_Y + " text,");
            sql.append(PlanScheduleColumns.FOLDED + " text default 0,");
            sql.append(PlanScheduleColumns.FLAG + " text default 0,");
            sql.append(PlanScheduleColumns.VERSION + " text default 0");
            sql.append(")");
            db.execSQL(sql.toString());
        }

        /**
         * Notes carry OWNER_ID and OWNER_TYPE instead of a declared reference, and only the delete
         * trigger follows OWNER_ID back to a plan. NOTE_TYPE is appended last with no trailing
         * comma, so a new column must go before it, or the comma must be moved.
         */
        private final void createPlanNoteTable(SQLiteDatabase db) {
            StringBuffer sql = new StringBuffer();
            sql.append("create table if not exists ");
            sql.append(TB_PLAN_NOTE_NAME);
            sql.append("(_id integer primary key autoincrement,");
            sql.append(PlanNoteColumns.UID_NOTE_ID + " text not null unique,");
            sql.append(PlanNoteColumns.NOTE_ID + " text not null,");
            sql.append(PlanNoteColumns.NOTE_INFO + " text,");
            sql.append(PlanNoteColumns.FILE_COUNT + " text default 0,");
            sql.append(PlanNoteColumns.UID_OWNER_ID + " text,");
            sql.append(PlanNoteColumns.OWNER_ID + " text,");
            sql.append(PlanNoteColumns.OWNER_TYPE + " text,");
            sql.append(PlanNoteColumns.SHORT_TEXT + " text,");
            sql.append(PlanNoteColumns.LOCAL_PATH + " text,");
            sql.append(PlanNoteColumns.VERSION + " text default 0,");
            sql.append(PlanNoteColumns.FLAG + " text default 0,");
            sql.append(PlanNoteColumns.NOTE_TYPE + " text  not null");
            sql.append(")");
            db.execSQL(sql.toString());
        }

        /**
         * None of these columns is required or unique, so identical file rows can be inserted more
         * than once.
         */
        private final void createPlanNoteFileTable(SQLiteDatabase db) {
            StringBuffer sql = new StringBuffer();
            sql.append("create table if not exists ");
            sql.append(TB_PLAN_NOTE_FILE_NAME);
            sql.append("(_id integer primary key autoincrement,");
            sql.append(PlanNoteFileColumns.FILE_ID + " text,");
            sql.append(PlanNoteFileColumns.FILE_NAME + " text,");
            sql.append(PlanNoteFileColumns.FILE_URL + " text,");
            sql.append(PlanNoteFileColumns.FILE_SIZE + " text,");
            sql.append(PlanNoteFileColumns.OWNERID + " text,");
            sql.append(PlanNoteFileColumns.OWNERTYPE + " text,");
            sql.append(PlanNoteFileColumns.FLAG + " text");
            sql.append(");");
            db.execSQL(sql.toString());
        }

        /**
         * 创建_tb_plan_member表
         * 
         * @param db
         */
        private final void createPlanMemberTable(SQLiteDatabase db) {
            // Member rows hold only the plan link under _planid and the group value.
            StringBuffer sql = new StringBuffer();
            sql.append("create table if not exists ");
            sql.append(TB_PLAN_MEMBER_NAME);
            sql.append("(_id integer primary key autoincrement,");
            sql
                    .append(PlanColumns.PLAN_ID
                            + " text references _tb_plan(_id) on delete cascade on update cascade,");
            sql.append(PlanMemberColumns.GROUP + " text");
            sql.append(");");
            db.execSQL(sql.toString());
        }

        /**
         * 创建_tb_plan表的删除计划触发器
         * 
         * @param db
         */
        private final void createDeleteTrigger(SQLiteDatabase db) {
            // Fires before each plan row is deleted and removes the rows that refer to that plan's
            // _planid: day, member and schedule rows by _planid, notes by _owner_id, and note
            // files by _ownerid. For example, deleting the plan whose _planid is p1 removes every
            // day row with _planid = p1 and every note with _owner_id = p1.
            StringBuffer sql = new StringBuffer();
            sql.append("create trigger if not exists ");
            sql.append(DELETE_PLAN_TRIGGER_NAME);
            sql.append(" before delete on ");
            sql.append(TB_PLAN_NAME);
            sql.append(" begin");
            sql.append(" delete from " + TB_PLAN_DAY_NAME + " where "
                    + PlanColumns.PLAN_ID + "=old." + PlanColumns.PLAN_ID
                    + ";");
            sql.append(" delete from " + TB_PLAN_MEMBER_NAME + " where "
                    + PlanColumns.PLAN_ID + "=old." + PlanColumns.PLAN_ID
                    + ";");
            sql.append(" delete from " + TB_PLAN_SCHEDULE_NAME + " where "
                    + PlanColumns.PLAN_ID + "=old." + PlanColumns.PLAN_ID
                    + ";");
            sql.append(" delete from " + TB_PLAN_NOTE_NAME + " where "
                    + PlanNoteColumns.OWNER_ID + "=old." + PlanColumns.PLAN_ID
                    + ";");
            sql.append(" delete from " + TB_PLAN_NOTE_FILE_NAME + " where "
                    + PlanNoteFileColumns.OWNERID + "=old."
                    + PlanColumns.PLAN_ID + ";");
            sql.append(" end;");
            db.execSQL(sql.toString());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every statement uses if not exists, so running these steps on a database that
            // already holds some of these objects leaves them untouched.
            createPlanTable(db);
            createPlanDayTable(db);
            createPlanScheduleTable(db);
            createPlanMemberTable(db);
            createPlanNoteTable(db);
            createPlanNoteFileTable(db);

            createDeleteTrigger(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int version, int newVersion) {
            // Drops every table and the trigger, then recreates them through onCreate, so all
            // stored data is lost on any version change; the two version arguments are not used.
            db.execSQL("drop table if exists " + TB_PLAN_NAME);
            db.execSQL("drop table if exists " + TB_PLAN_MEMBER_NAME);
            db.execSQL("drop table if exists " + TB_PLAN_DAY_NAME);
            db.execSQL("drop table if exists " + TB_PLAN_SCHEDULE_NAME);
            db.execSQL("drop table if exists " + TB_PLAN_NOTE_NAME);
            db.execSQL("drop table if exists " + TB_PLAN_NOTE_FILE_NAME);
            db.execSQL("drop trigger if exists " + DELETE_PLAN_TRIGGER_NAME);
            onCreate(db);
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Only the collection codes pick a table; an id URI such as plan/7, or a URI that matches
        // nothing, leaves table_name null. The where clause alone selects the rows, so a null
        // where removes every row of the table.
        int delete_count;
        SQLiteDatabase db = mTimeBoxDBHelper.getWritableDatabase();
        String table_name = null;
        switch (uriMatcher.match(uri)) {
        case AUTHORITY_PLAN:
            table_name = TB_PLAN_NAME;
            break;
        case AUTHORITY_PLAN_DAY:
            table_name = TB_PLAN_DAY_NAME;
            break;
        case AUTHORITY_PLAN_DETAIL:
            table_name = TB_PLAN_DETAIL_NAME;
            break;
        case AUTHORITY_PLAN_SCHEDULE:
            table_name = TB_PLAN_SCHEDULE_NAME;
            break;
        case AUTHORITY_PLAN_NOTE:
            table_name = TB_PLAN_NOTE_NAME;
            break;
        case AUTHORITY_PLAN_MEMBER:
            table_name = TB_PLAN_MEMBER_NAME;
            break;
        case AUTHORITY_PLAN_NOTE_FILE:
            table_name = TB_PLAN_NOTE_FILE_NAME;
            break;
        default:
            break;
        }
        // Rows removed by the plan trigger are not included in the returned count, and only the
        // request URI is notified, even when no row was deleted.
        delete_count = db.delete(table_name, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return delete_count;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri rec_uri = null;
        SQLiteDatabase db = mTimeBoxDBHelper.getWritableDatabase();
        String table_name = null;
        switch (uriMatcher.match(uri)) {
        case AUTHORITY_PLAN:
            table_name = TB_PLAN_NAME;
            break;
        case AUTHORITY_PLAN_DAY:
            table_name = TB_PLAN_DAY_NAME;
            break;
        case AUTHORITY_PLAN_DETAIL:
            table_name = TB_PLAN_DETAIL_NAME;
            break;
        case AUTHORITY_PLAN_SCHEDULE:
            table_name = TB_PLAN_SCHEDULE_NAME;
            break;
        case AUTHORITY_PLAN_NOTE:
            table_name = TB_PLAN_NOTE_NAME;
            break;
        case AUTHORITY_PLAN_NOTE_FILE:
            table_name = TB_PLAN_NOTE_FILE_NAME;
            break;
        case AUTHORITY_PLAN_MEMBER:
            table_name = TB_PLAN_MEMBER_NAME;
            break;
        default:
            break;
        }
        // SQLiteDatabase.insert reports a constraint failure, such as a missing required column or
        // a duplicate unique key, by returning -1 instead of throwing.
        long id_ = db.insert(table_name, null, initialValues);
        if (-1 < id_) {
            rec_uri = ContentUris.withAppendedId(uri, id_);
            getContext().getContentResolver().notifyChange(rec_uri, null);
        }
        return rec_uri;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created on the first request,
        // which also runs the helper's onCreate or onUpgrade when needed.
        mTimeBoxDBHelper = new TimeBoxDBHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projs, String where, String[] whereArgs,
            String sortOrder) {
        // Unlike the write methods, query also accepts the id forms (base + 1) but maps them to
        // the same table, so the id in the path does not filter rows; callers must narrow the
        // result with where and whereArgs. groupBy and having stay null.
        Cursor cursor = null;
        SQLiteDatabase db = mTimeBoxDBHelper.getWritableDatabase();
        String groupBy = null;
        String having = null;
        String table_name = null;
        switch (uriMatcher.match(uri)) {
        case AUTHORITY_PLAN:
            table_name = TB_PLAN_NAME;
            break;
        case AUTHORITY_PLAN + 1:
            table_name = TB_PLAN_NAME;
            break;
        case AUTHORITY_PLAN_DAY:
            table_name = TB_PLAN_DAY_NAME;
            break;
        case AUTHORITY_PLAN_DAY + 1:
            table_name = TB_PLAN_DAY_NAME;
            break;
        case AUTHORITY_PLAN_DETAIL:
            table_name = TB_PLAN_DETAIL_NAME;
            break;
        case AUTHORITY_PLAN_DETAIL + 1:
            table_name = TB_PLAN_DETAIL_NAME;
            break;
        case AUTHORITY_PLAN_SCHEDULE:
            table_name = TB_PLAN_SCHEDULE_NAME;
            break;
        case AUTHORITY_PLAN_SCHEDULE + 1:
            table_name = TB_PLAN_SCHEDULE_NAME;
            break;
        case AUTHORITY_PLAN_NOTE:
            table_name = TB_PLAN_NOTE_NAME;
            break;
        case AUTHORITY_PLAN_NOTE + 1:
            table_name = TB_PLAN_NOTE_NAME;
            break;
        case AUTHORITY_PLAN_NOTE_FILE:
            table_name = TB_PLAN_NOTE_FILE_NAME;
            break;
        case AUTHORITY_PLAN_NOTE_FILE + 1:
            table_name = TB_PLAN_NOTE_FILE_NAME;
            break;
        case AUTHORITY_PLAN_MEMBER:
            table_name = TB_PLAN_MEMBER_NAME;
            break;
        case AUTHORITY_PLAN_MEMBER + 1:
            table_name = TB_PLAN_MEMBER_NAME;
            break;
        default:
            break;
        }

        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables(table_name);
        cursor = sqb.query(db, projs, where, whereArgs, groupBy, having,
                sortOrder);
        // Ties the cursor to the request URI, so a later notifyChange on that URI, or on a URI
        // below it such as the .../plan/12 that insert reports, marks the cursor as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        // Chooses the table from the collection codes only, like delete, and sets the given
        // columns in every row that the where clause matches, returning the number of rows
        // changed. The request URI is notified even when no row matched.
        int update_count = 0;
        SQLiteDatabase db = mTimeBoxDBHelper.getWritableDatabase();
        String table_name = null;
        switch (uriMatcher.match(uri)) {
        case AUTHORITY_PLAN:
            table_name = TB_PLAN_NAME;
            break;
        case AUTHORITY_PLAN_DAY:
            table_name = TB_PLAN_DAY_NAME;
            break;
        case AUTHORITY_PLAN_DETAIL:
            table_name = TB_PLAN_DETAIL_NAME;
            break;
        case AUTHORITY_PLAN_SCHEDULE:
            table_name = TB_PLAN_SCHEDULE_NAME;
            break;
        case AUTHORITY_PLAN_NOTE:
            table_name = TB_PLAN_NOTE_NAME;
            break;
        case AUTHORITY_PLAN_NOTE_FILE:
            table_name = TB_PLAN_NOTE_FILE_NAME;
            break;
        case AUTHORITY_PLAN_MEMBER:
            table_name = TB_PLAN_MEMBER_NAME;
            break;
        default:
            break;
        }
        update_count = db.update(table_name, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return update_count;
    }

}
