/*
 * Requests a trip's album from the server and keeps a local copy in the day and photo tables.
 * startLoad posts an encrypted loadpics request for the going id. onDataHandle decrypts and parses
 * the reply. On status 0 it either inserts all days and photos on the first load or refreshes the
 * server URLs of finished uploads, then rebuilds the day list from the database and sends it as a
 * success message. onSuccess hands that object to the view listener. cancel closes and drops both
 * DAOs, after which a late reply is ignored.
 */
package com.acme.timebox.ab.dataloader;

import com.acme.timebox.net.NetConfig;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;

import com.acme.timebox.R;
import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.Object.BaseRequestObject;
import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.Object.DaysResponseObject;
import com.acme.timebox.ab.db.dao.DayDBDao;
import com.acme.timebox.ab.db.dao.PhotoDBDao;
import com.acme.timebox.ab.http.AbHttpUtil;
import com.acme.timebox.ab.http.AbStringHttpResponseListener;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.ab.util.AbToastUtil;
import com.acme.timebox.ab.view.ViewRefreshListener;
import com.acme.timebox.net.ThreeDes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载相册数据并保存到数据库
 */
public class AlbumDataLoader extends AbStringHttpResponseListener {

    /**
     * Requests go to the shared trip endpoint; the action field in the body selects the operation.
     */
    private final static String LOAD_URL = NetConfig.GOING_URL;
    private ViewRefreshListener mViewRefreshListener;
    private Context mContext;
    /**
     * Both DAOs are created once per loader and reopened for each reply; cancel sets them to null
     * as the sign that results are no longer wanted.
     */
    private DayDBDao mDayDBDao = null;
    private PhotoDBDao mPhotoDBDao = null;
    private String mGoingId = null;

    public AlbumDataLoader(Context context, ViewRefreshListener viewRefreshListener) {

        this.mContext = context;
        this.mViewRefreshListener = viewRefreshListener;
        mDayDBDao = new DayDBDao(mContext);
        mPhotoDBDao = new PhotoDBDao(mContext);
    }

    /**
     * Stores the id first because onDataHandle uses it to tag the parsed response and to scope
     * every table query.
     */
    public void startLoad(String goingId) {
        mGoingId = goingId;
        JSONObject loadJobj = getRequestData(goingId);
        String loadStr = loadJobj.toString();
        AbLogUtil.e(mContext, "loadStr="+loadStr);
        if (!AbStrUtil.isEmpty(loadStr)) {
            // The body is the JSON text encrypted by ThreeDes.encryptString, and this loader
            // receives the response callbacks.
            AbHttpUtil.getInstance(mContext).postStringBody(LOAD_URL , ThreeDes.encryptString(loadStr), this);
        }
    }

    /**
     * After this, onDataHandle returns without parsing, so neither the tables nor the view are
     * touched by a late reply.
     */
    public void cancel() {

        if (null != mPhotoDBDao) {
            mPhotoDBDao.closeDatabase();
            mPhotoDBDao = null;
        }

        if (null != mDayDBDao) {
            mDayDBDao.closeDatabase();
            mDayDBDao = null;
        }
    }


    /**
     * A JSONException from toJson is only printed, so the request may go out with whatever fields
     * were written before the failure.
     */
    private JSONObject getRequestData(String goingId) {

        BaseRequestObject albumRequestObj = new BaseRequestObject();
        albumRequestObj.setGoingId(goingId);
        albumRequestObj.setAction("loadpics");
        JSONObject albumJsonObj = new JSONObject();
        try {
            albumRequestObj.toJson(albumJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return albumJsonObj;
    }


    /**
     * Receives the object that onDataHandle passed to sendSuccessMessage: either the list rebuilt
     * from the tables or, when there is no going id, the parsed reply.
     */
    @Override
    public void onSuccess(int statusCode, Object content) {
        //对返回的数据进行回调
        mViewRefreshListener.onDataSuccess((DaysResponseObject) content);
    }

    @Override
    public void onDataHandle(int statusCode, String content) {

        AbLogUtil.d(mContext, "onSuccessful!");

        // Stops here once cancel has dropped the DAOs.
        if (null == mDayDBDao || null == mPhotoDBDao) {
            return;
        }

        if (!AbStrUtil.isEmpty(content)) {
            DaysResponseObject responseDaysObject = new DaysResponseObject();
            try {
                if (!AbStrUtil.isEmpty(content)) {
                    AbLogUtil.e(mContext, "loadResult="+ThreeDes.decryptString(content));
                    JSONObject contentJsonObject = new JSONObject(ThreeDes.decryptString(content));
                    responseDaysObject.setGoingId(mGoingId);
                    responseDaysObject.toObject(contentJsonObject);
                    // Status 0 marks success; any other value becomes a failure carrying the raw
                    // encrypted content.
                    if (responseDaysObject.getStatus() == 0) {
                        //保存到表里
                        if (!AbStrUtil.isEmpty(mGoingId)) {
                            // Reached only with a going id; without one, the tables are skipped
                            // and the parsed reply is delivered as it is.
                            try {
                                mDayDBDao.startWritableDatabase(false);
                                mPhotoDBDao.startReadableDatabase();

                                // A count of 0 means no days for this trip have been stored yet,
                                // which selects the full insert below.
                                int tempCount = 0;
                                //1.先查看数据库中是否已有该行程的数据
                                tempCount = mDayDBDao.queryCount("going_id=?", new String[]{mGoingId});

                                //2.如果是第一次下载，写入全部数据
                                if (tempCount == 0) {
                                    AbLogUtil.e(mContext, "clear and rebuild table!");
                                    // On the first load, every day and each day's photos are
                                    // inserted as received.
                                    mDayDBDao.insertList(responseDaysObject.getDays());
                                    for (int i = 0; i < responseDaysObject.getDays().size(); i++) {
                                        mPhotoDBDao.insertList(responseDaysObject.getDays().get(i).getPics());
                                    }
                                } else {
                                    //2.1 已存在则更新已上传图片的服务器地址
                                    List<DayObject> dayList = responseDaysObject.getDays();
                                    for (int i = 0; i < dayList.size(); i++) {

                                        DayObject dayObject = dayList.get(i);
                                        List<BasePhotoObject> photoBaseObjectList = dayObject.getPics();
                                        for (int j = 0; j < photoBaseObjectList.size(); j++) {

                                            // Later loads only copy server_url and server_bref_url
                                            // onto rows with the same file_id whose
                                            // upload_comppleted is 2; photos not already stored
                                            // are not added here.
                                            ContentValues updateContent = new ContentValues();
                                            updateContent.put("server_bref_url", photoBaseObjectList.get(j).getServerBrefUrl());
                                            updateContent.put("server_url", photoBaseObjectList.get(j).getServerUrl());
                                            mPhotoDBDao.update(updateContent, "file_id=? and upload_comppleted=2", new String[]{photoBaseObjectList.get(j).getFileId()});
                                        }
                                    }

                                }

                                //3.读取所有的数据
                                //最后把所有的数据都重新取一遍出来
                                responseDaysObject.ClearDayList();
                                // Rebuilds the reply from the tables so local photos appear
                                // alongside server ones. Each day lists add-photo entries first,
                                // then sorts by upload state descending, then oldest first by date
                                // and time.
                                List<DayObject> dbDayList = mDayDBDao.queryList("going_id=?", new String[]{mGoingId});
                                for (int i = 0; i < dbDayList.size(); i++) {

                                    DayObject dayObject = dbDayList.get(i);
                                    List<BasePhotoObject> photoBaseObject = mPhotoDBDao.queryList(null, "day_id=?", new String[]{dayObject.getDayId()},
                                            null, null,
                                            "is_add_photo desc,upload_comppleted desc,date(time) asc,time(time) asc", null);
                                    dayObject.setPics(photoBaseObject);
                                }
                                responseDaysObject.addDayList(dbDayList);

                            } finally {
                                // Closing in finally releases the connections even when a query
                                // throws; the DAOs are reopened on the next reply.
                                mPhotoDBDao.closeDatabase();
                                mDayDBDao.closeDatabase();
                            }
                        }

                        //通过消息在主线程中回调ui
                        sendSuccessMessage(statusCode, responseDaysObject);
                    } else {
                        sendFailureMessage(statusCode, content, new Exception("load pics fail!"));
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed decrypted text ends as a failure message; an empty content string
                // sends neither success nor failure.
                sendFailureMessage(statusCode, content, e);
            }

        }
    }

    @Override
    public void onStart() {
        AbLogUtil.d(mContext, "onStart!");
        // Lets the view show its loading state before the reply arrives.
        mViewRefreshListener.onDataStart();

    }

    @Override
    public void onFinish() {
        AbLogUtil.d(mContext, "onFinish!");
    }

    @Override
    public void onFailure(int statusCode, String content, Exception error) {
        // A failed request only shows a toast; the view listener is not told.
        AbToastUtil.showToast(mContext, R.string.album_load_fail);
    }


    /**
     * Utility method to read given file from assets.
     *
     * @param context           The {@link Context} of the Activity.
     * @param strAssertFileName File to be read from the assert folder
     * @return Data of the file.
     */
    public static String readAssertResource(Context context, String strAssertFileName) {

        // Returns an empty string when the asset cannot be opened.
        AssetManager assetManager = context.getAssets();
        String strResponse = "";
        // Use the assets manager to access the data in the assets folder.
        try {
            InputStream ims = assetManager.open(strAssertFileName);
            strResponse = getStringFromInputStream(ims);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return strResponse;
    }

    private static String getStringFromInputStream(InputStream inputStream) {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = br.readLine()) != null) {
                // readLine drops line breaks, so a multi-line file comes back as one joined line.
                sb.append(line);
            }
        } catch (IOException e) {
            // 读取失败时返回已读到的内容
        } finally {
            if (br != null) {
                try {
                    // Closing the reader also closes the asset stream underneath it.
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        return sb.toString();
    }
}
