/*
 * Defines the column-name constants shared by the provider's table schemas, its delete trigger and
 * its callers. They are grouped per table into nested classes that each implement BaseColumns, so
 * each group also carries its _id and _count names. The strings are the real SQLite column names,
 * so changing a value changes the schema and every query that uses the constant. Some links
 * between tables reuse another group's constant instead of defining their own: the day, schedule
 * and member tables store their plan under PlanColumns.PLAN_ID, and schedule rows name their day
 * under PlanDayColumns.DAY_ID.
 */
package com.acme.timebox.db;

import android.provider.BaseColumns;

/**
 * Holder for the nested column groups only; it has no fields or methods of its own.
 */
public class TimeBoxProject {

    /**
     * Columns of the plan table. _planid and _user_id are both required, but UID_PLAN_ID is the
     * column declared unique, so the combined key identifies a row, while PLAN_ID is the value
     * that child rows store and that the delete trigger matches.
     */
    public class PlanColumns implements BaseColumns {
        // 计划id
        public static final String PLAN_ID = "_planid";

        public static final String UID_PLAN_ID = "_planid_and_user_id";

        public static final String GOING_AND_USER_ID = "_going_and_user_id";

        public static final String TRAVEL_AND_USER_ID = "_travel_and_user_id";

        public static final String GOING_ID = "_going_id";

        public static final String TRAVEL_ID = "_travel_id";

        public static final String NEW_MESSAGE = "_newmessage";

        public static final String NEW_TEAM = "_newteam";

        public static final String NEW_CONTENT = "_newcontent";

        public static final String PLAN_CHOICE = "_plan_choice";

        public static final String FILE_STATUS = "_file_status";

        // 用户id
        public static final String USER_ID = "_user_id";

        // 开始地
        public static final String DEPART_PLACE = "_depart_place";

        public static final String DEPART_PLACE_ID = "_depart_placeid";

        public static final String DEPART_PLACE_GDGPS_X = "_depart_gdgps_x";

        public static final String DEPART_PLACE_GDGPS_Y = "_depart_gdgps_Y";

        // 结束地
        public static final String DEST_PLACE = "_des_place";

        public static final String DEST_PLACE_ID = "_des_placeid";

        public static final String DEST_PLACE_GDGPS_X = "_des_gdgps_x";

        public static final String DEST_PLACE_GDGPS_Y = "_des_gdgps_Y";

        public static final String DEPART_TIME = "_depart_time";

        public static final String PLAN_PIC = "_planpic";

        public static final String LOCAL_PLAN_PIC = "_local_planpic";

        public static final String BACK_PLACE = "_back_place";

        public static final String BACK_PLACE_ID = "_back_placeid";

        public static final String BACK_PLACE_GDGPS_X = "_back_gdgps_x";

        public static final String BACK_PLACE_GDGPS_Y = "_back_gdgps_y";

        // 计划名称
        public static final String PLAN_NAME = "_name";

        // 计划天数
        public static final String TRAVEL_DAY = "_day";

        public static final String AUTHOR = "_author";

        public static final String STATE = "_state";

        public static final String FILE_ID = "_fileid";

        public static final String CHAT_ID = "_chat_id";

        public static final String CREATE_TIME = "_create_time";
        
        public static final String VERSION = "_version";

        public static final String LAST_MODIFY_TIME = "_last_modify_time";

        public static final String TYPE = "_type";
        
        public static final String FLAG = "_flag";
    }

    /**
     * Columns of the day table. UID_DAY_ID is its unique key, DAY_ID and DAY_ORDER are required,
     * and the owning plan is stored under PlanColumns.PLAN_ID rather than under a constant of this
     * group.
     */
    public class PlanDayColumns implements BaseColumns {
        public static final String UID_DAY_ID = "_uid_day_id";

        public static final String DAY_ID = "_day_id";

        public static final String DAY_ORDER = "_day_order";

        public static final String STOPPING_ID = "_stopping_id";

        public static final String STOPPING_NAME = "_stopping_name";

        // 过境点的gdgps_x
        public static final String GDGPS_X = "_gdgps_x";

        // 过境点的gdgps_Y
        public static final String GDGPS_Y = "_gdgps_Y";

        public static final String FOLDED = "_folded";

        public static final String FLAG = "_flag";

        public static final String VERSION = "_version";
    }

    /**
     * Columns of the schedule table, whose rows point both at a plan (PlanColumns.PLAN_ID) and at
     * a day (PlanDayColumns.DAY_ID); S_ID alone is unique, and S_ORDER and S_TYPE are required.
     */
    public class PlanScheduleColumns implements BaseColumns {
        public static final String S_ID = "_s_id";

        public static final String S_ORDER = "_s_order";

        // 类型:网点，航班，车次
        public static final String S_TYPE = "_s_type";

        // 网点名称，航班名称，车次名称
        public static final String S_NAME = "_s_name";

        // 航班号，车次号
        public static final String S_CODE = "_s_code";

        /**
         * Unlike its neighbours, the stored name has no _s prefix, so queries must use this
         * constant rather than building the name by pattern.
         */
        public static final String S_URL = "_url";

        // 票的类型：机票，火车票
        public static final String D_TYPE = "_d_type";

        // 网点的gdgps_x
        public static final String GDGPS_X = "_gdgps_x";

        // 网点的gdgps_Y
        public static final String GDGPS_Y = "_gdgps_y";

        public static final String FOLDED = "_folded";

        public static final String FLAG = "_flag";

        public static final String VERSION = "_version";
    }

    /**
     * Columns of the note table. UID_NOTE_ID is unique and NOTE_TYPE is required; deleting a plan
     * removes the notes whose OWNER_ID equals that plan's _planid.
     */
    public class PlanNoteColumns implements BaseColumns {
        public static final String UID_NOTE_ID = "_uid_note_id";

        public static final String NOTE_ID = "_note_id";

        public static final String NOTE_INFO = "_note_info";

        public static final String FILE_COUNT = "_file_count";

        public static final String UID_OWNER_ID = "_uid_owner_id";

        public static final String OWNER_ID = "_owner_id";

        public static final String NOTE_TYPE = "_note_type";

        public static final String OWNER_TYPE = "_owner_type";

        // 备忘内容的简介
        public static final String SHORT_TEXT = "_note_shorttext";
        
        public static final String LOCAL_PATH = "_local_path";

        /**
         * Stored as _note_version, not as the _version name that the other groups use.
         */
        public static final String VERSION = "_note_version";
        
        public static final String FLAG = "_flag";
    }

    /**
     * Columns of the note-file table. OWNERID is "_ownerid", without the inner underscore of
     * PlanNoteColumns.OWNER_ID, so the two constants cannot stand in for each other; the plan
     * delete trigger matches on this one.
     */
    public class PlanNoteFileColumns implements BaseColumns {
        public static final String FILE_ID = "_file_id";

        public static final String OWNERID = "_ownerid";

        public static final String OWNERTYPE = "_ownertype";

        public static final String FILE_NAME = "_filename";

        public static final String FILE_URL = "_fileurl";

        public static final String NOTE_ID = "_note_id";

        public static final String STATUS = "_status";

        // 在出现多个文件的时候，这里表示文件的顺序，1, 2, 3
        public static final String SUB_NO = "_subno";
        public static final String FILE_SIZE = "_filesize";
        public static final String DATA_SIZE = "_datasize";
        
        public static final String SUB_COUNT = "_subcount";
        public static final String FLAG = "_flag";
    }

    /**
     * The member table stores GROUP next to the plan link kept under PlanColumns.PLAN_ID.
     */
    public class PlanMemberColumns implements BaseColumns {

        public static final String USER_ID = "_user_id";

        public static final String GROUP = "_group";
    }
}
