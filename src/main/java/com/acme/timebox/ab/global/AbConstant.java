/*
 * Shared table of constants: process and database names, server base URLs taken from NetConfig,
 * JSON field names for request and response bodies, server action names, photo upload states,
 * intent actions, request codes and push-message keys. Nothing here holds state; every member is a
 * public static final value read directly by callers, so changing a string changes what is sent to
 * or matched from the server.
 */
package com.acme.timebox.ab.global;

import com.acme.timebox.net.NetConfig;
/**
 * 应用常量.
 */

public class AbConstant {


    /** 当前进程名*/
    public static final String CUR_PROCESS_NAME = "com.acme.timebox";

    /** 数据库名*/
    public static final String DB_NAME = "time_box";

    /** 相册网络请求地址. */
    public static final String INTERFACE_BASE_URL = NetConfig.APP_URL;

    /** 上传网络请求地址. */
    public static final String UPLOAD_BASE_URL = NetConfig.UPLOAD_URL;

    /** 相同网络请求地址. */
    public static final String LOAD_BASE_URL = NetConfig.GOING_URL;


    /** 上传分块文件时, 每块大小512k. */
    public static final long UPLOAD_BLOCK_SIZE = 512 * 1024;

    /** 网络请求json报文关键字. */
    /** 请求行为key*/
    public static final String REQUEST_ACTION_KEY = "action";

    /** 响应码key*/
    public static final String RESPONSE_STATUS_KEY = "status";

    /** 响应信息key*/
    public static final String RESPONSE_MSG_KEY = "msg";

    /** 响应内容key*/
    public static final String REQUEST_GOINGID_KEY = "going_id";
    /**
     * Field names for day, photo and file data; each string must match the server's JSON spelling
     * exactly, since lookups by key are case-sensitive.
     */
    public static final String TRAVEL_PREVIEW_URL_KEY = "travel_preview_url";
    public static final String JSON_DAYS_KEY = "days";
    public static final String JSON_DATA_SIZE_KEY = "datasize";
    public static final String JSON_FILE_NAME_KEY = "filename";
    public static final String JSON_DAY_TITLE_KEY = "day_title";
    public static final String JSON_DAY_DATE_KEY = "day_date";
    public static final String JSON_PICS_KEY = "pics";
    public static final String JSON_SID_KEY = "s_id";
    public static final String JSON_OWNER_ID_KEY = "ownerid";
    public static final String JSON_OWNER_TYPE_KEY = "ownertype";
    public static final String JSON_TITLE_KEY = "title";
    /**
     * Same text as JSON_FILE_NAME_KEY, so both constants address one and the same JSON field.
     */
    public static final String JSON_FILENAME_KEY = "filename";
    public static final String JSON_FILE_SIZE_KEY = "filesize";
    public static final String JSON_SERVER_URL_KEY = "file_url";
    public static final String JSON_SERVER_BREF_URL_KEY = "filebref_url";
    public static final String JSON_DAY_ID_KEY = "day_id";
    public static final String JSON_FILE_ID_KEY = "file_id";
    public static final String JSON_SCHEDULES_KEY = "schedule";
    public static final String JSON_MD5_KEY = "md5";
    public static final String JSON_FILEMEMO_KEY = "filememo";
    public static final String JSON_TIME_KEY = "time";

    /**
     * Field names for a sliced upload: the slice list, a slice's number and its offset within the
     * file.
     */
    public static final String JSON_SLICES_KEY = "slices";
    public static final String JSON_SLICENO_KEY = "sliceno";
    public static final String JSON_SLICE_OFFSET_KEY = "sliceoffset";

    public static final String ALBUM_GOING_ID_KEY = "album_gong_id";


    /** 上传图片服务action*/
    public static final String UPLOAD_GET_FILEID_ACTION = "uploadpics";
    /**
     * Values sent under the action field, each naming one server operation; HEART_BEAT_ACTION is
     * the one HeartbeatManager sends on every tick.
     */
    public static final String UPLOAD__FILE_ACTION = "uploadfile";
    public static final String LOAD_ACTION = "loadpics";
    public static final String HEART_BEAT_ACTION = "heartbeat";
    public static final String DEL_PHOTO_ACTION = "deletepics";
    public static final String GET_MSG_ACTION = "getmsginfo";

    /** 照片上传状态.*/
    public static final int PHOTO_UNUPLOAD = 0; //待上传
    /**
     * Together with PHOTO_UNUPLOAD (0), the states run 0, 1, 2 in upload order, from waiting to in
     * progress to done.
     */
    public static final int PHOTO_UPLOADING = 1; //正在上传
    public static final int PHOTO_UPLOADED = 2; //已上传

    /** 相册上传广播*/
    public static final String PROGRESS_ACTION = "com.acme.time.ab.progress";

    /** 拍照与选图请求码*/
    public static final int CAMERA_PICKED_REQUEST_CODE = 3022;
    /**
     * Request codes 3021 to 3023 are distinct, so an activity result can be matched to the call
     * that started it.
     */
    public static final int PHOTO_PICKED_REQUEST_CODE = 3021;

    /** 启动预览activity*/
    public static final int VIEWPAGER_REQUEST_CODE = 3023;
    public static final String NEW_PHOTO_ADDED_MSG = "new_photo_add";

    public static final String UPLOAD_FAIL_MSG = "upload_fail";

    public static final String UPLOAD_ALL_COMPLETE_MSG = "day_upload_all_completed";

    //心跳无效广播
    public static final String HEARTBEAT_INVALID_RECEIVER_ACTION = "com.acme.timebox.heartbeat.invalid";
    //加号广播接受者
    public static final String MSG_COUNT_ADD_ACTION = "com.acme.timebox.msg.count.add";

    public static final String VERSION = "version";
    /**
     * 3024 and 3025 continue the same numbering, keeping every request code and notification id in
     * this class distinct.
     */
    public static final int GETUI_DIRECT_REQ_CODE = 3024;
    public static final int GETUI_NOTIFICATION_ID = 3025;

    public static final String GETUI_MESSAGE_INFO = "message_info";
    public static final String GETUI_MESSAGE_TITLE = "message_title";

    /**
     * Key names for the session token and device details (OS, model, IMEI, SIM id), plus the
     * extra-length field.
     */
    public static final String TOKEN = "token";
    public static final String OS = "os";
    public static final String EXTRA_LENGTH_HEAD = "extra-length";
    public static final String MODEL = "model";
    public static final String IMEI = "imei";
    public static final String SIMID = "simid";

    /**
     * Keys for the push-message client id, message id and payload.
     */
    public static final String GEITUI_ID = "getuiid";
    public static final String GEITUI_MSGID = "msgid";
    public static final String GETUI_PAYLOAD = "payload";
}
