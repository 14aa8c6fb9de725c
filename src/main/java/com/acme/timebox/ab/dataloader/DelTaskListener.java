/*
 * Deletes the photos marked in a list of DelPhotoInfo, both on the server and in the photo table.
 * getObject builds a deletepics request holding the file_id of each marked photo, looking up a
 * missing id by day and local path. If any id was found, the encrypted request is posted;
 * otherwise the rows are removed at once. A status 0 reply removes the rows and is reported
 * through onDelSuccess, and a failed request through onDelFail; when no request was made, update
 * reports success. An AlbumDeleteListener must be set before getObject runs, since these outcomes
 * call it.
 */
package com.acme.timebox.ab.dataloader;

import com.acme.timebox.net.NetConfig;
import android.content.Context;

import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.Object.BaseRequestObject;
import com.acme.timebox.ab.Object.BaseResponseObject;
import com.acme.timebox.ab.db.dao.PhotoDBDao;
import com.acme.timebox.ab.http.AbHttpClient;
import com.acme.timebox.ab.http.AbHttpUtil;
import com.acme.timebox.ab.http.AbStringHttpResponseListener;
import com.acme.timebox.ab.task.AbTaskObjectListener;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.ab.view.GoAlbumFragment;
import com.acme.timebox.net.ThreeDes;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个类的职责是同时处理删除多张图片的数据层的任务，其在UI的表现，有AlbumDeleteListener来监听并处理
 */
public class DelTaskListener extends AbTaskObjectListener {

    /**
     * One entry of a deletion holds the item position, its photo and whether it is marked; only
     * marked entries are sent to the server or removed from the table.
     */
    public static class DelPhotoInfo {

        public int mPosition;
        public BasePhotoObject mDelPhotoObject;
        public boolean mIsDeleted = false;


        public void setPosition(int position){
            mPosition = position;
        }

        public void setPhotoObject(BasePhotoObject photoObject){
            mDelPhotoObject = photoObject;
        }

        public int getPosition(){
            return mPosition;
        }

        public BasePhotoObject getPhotoObject(){
            return mDelPhotoObject;
        }

        public void setIsDeleted(boolean isDeleted){
            mIsDeleted = isDeleted;
        }

        public boolean getIsDeleted(){
            return mIsDeleted;
        }


    }

    private List<DelPhotoInfo> mDelInfos;
    //责任分离，AbTaskObjectListener只负责数据层的任务
    //而删除动画的执行交给外部对删除不同状态的回调类来处理
    private AbHttpClient.ResponderHandler mResponderHandler = new AbHttpClient.ResponderHandler();
    private AlbumDeleteListener mAlbumDeleteListener= null;
    private Context mContext = null;
    /**
     * This listener handles the delete request. Rows are removed in onDataHandle before
     * sendSuccessMessage, so onDelSuccess from here follows only a status 0 reply whose rows are
     * already gone.
     */
    private AbStringHttpResponseListener mAbStringHttpResponseListener = new AbStringHttpResponseListener() {

        @Override
        public void onSuccess(int statusCode, Object content) {
            mAlbumDeleteListener.onDelSuccess(mDelInfos);
        }

        @Override
        public void onDataHandle(int statusCode, String content) {

            if (!AbStrUtil.isEmpty(content)) {
                AbLogUtil.e(mContext, "del res="+ ThreeDes.decryptString(content));
                try {
                    JSONObject retJson = new JSONObject(ThreeDes.decryptString(content));
                    BaseResponseObject resObj = new BaseResponseObject();
                    try {
                        resObj.toObject(retJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Rows are deleted only after the server accepts; a non-zero status sends a
                    // failure message and leaves the table unchanged.
                    if (resObj.getStatus() == 0) {
                        delPhotosRecord();
                        this.sendSuccessMessage(statusCode,null);
                    } else {
                        sendFailureMessage(statusCode, content, new Exception("delete fail!"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onStart() {}

        @Override
        public void onFinish() {
        }

        @Override
        public void onFailure(int statusCode, String content, Exception error) {
            AbLogUtil.e(mContext, "delete fail!");
            mAlbumDeleteListener.onDelFail(mDelInfos);
        }
    };


    public DelTaskListener(Context context, List<DelPhotoInfo> delInfos){

        mContext = context;
        mDelInfos = delInfos;
        // Links the inner listener and this object's handler in both directions before any request
        // can use them.
        mAbStringHttpResponseListener.setHandler(mResponderHandler);
        mResponderHandler.setHttpResponseListener(mAbStringHttpResponseListener);
    }


    /**
     * Must be called before getObject, because the success and failure paths call this listener
     * without a null check.
     */
    public void setAlbumDeleteListener(AlbumDeleteListener albumDeleteListener){
        mAlbumDeleteListener = albumDeleteListener;
    }

    @Override
    public Boolean getObject() {
        //有fileid的图片需要请求服务器删除，之后删除数据库中的图片信息
        boolean isNeedSerRequest = false;
        BaseRequestObject delReqObject = new BaseRequestObject();
        delReqObject.setAction("deletepics");
        JSONObject delReqJsonObj = new JSONObject();
        JSONArray picsJSONArray = new JSONArray();

        try {
            delReqObject.toJson(delReqJsonObj);
            // The going id is read from GoAlbumFragment's static state, not from the photos
            // themselves.
            delReqJsonObj.put("goingid", GoAlbumFragment.getGoingId());
            // The array is placed in the request while still empty and filled in the loop below;
            // the request holds the array itself, so the later entries appear in the serialized
            // body.
            delReqJsonObj.put("pics",picsJSONArray);
        }catch (JSONException e){
            e.printStackTrace();
        }
        for (int i = 0; i < mDelInfos.size(); i++) {
            DelPhotoInfo delPhotoInfo = mDelInfos.get(i);
            if (delPhotoInfo.getIsDeleted()) {
                BasePhotoObject photoObject = delPhotoInfo.getPhotoObject();
                // A photo uploaded in this session may lack its file_id in memory. The first
                // stored row with the same day and local path supplies it, and setting it on the
                // object also makes delPhotoRecord delete by file_id.
                if (AbStrUtil.isEmpty(photoObject.getFileId()) && !AbStrUtil.isEmpty(photoObject.getLocalPath())) {
                    //本次上传的图片，其fileid只写入了数据库
                    PhotoDBDao photoDBDao = new PhotoDBDao(mContext);
                    photoDBDao.startReadableDatabase();
                    List<BasePhotoObject> saved = photoDBDao.queryList("day_id=? and local_path=?", new String[]{photoObject.getDayId(), photoObject.getLocalPath()});
                    photoDBDao.closeDatabase();
                    if (saved.size() > 0) {
                        photoObject.setFileId(saved.get(0).getFileId());
                    }
                }
                if (!AbStrUtil.isEmpty(photoObject.getFileId())) {
                    try {
                        JSONObject picJsonObj = new JSONObject();
                        picJsonObj.put("file_id",photoObject.getFileId());
                        picsJSONArray.put(picJsonObj);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                    // A single photo with a file_id is enough to require the server call.
                    isNeedSerRequest = true;
                }
            }
        }

        // With no file_id to send, the local rows are removed directly and no request is made.
        if (!AbStrUtil.isEmpty(delReqJsonObj.toString()) && isNeedSerRequest) {
            AbHttpUtil.getInstance(mContext).postStringBody(NetConfig.GOING_URL, null, ThreeDes.encryptString(delReqJsonObj.toString()), mAbStringHttpResponseListener, true);
        }else{
            delPhotosRecord();
        }

        AbLogUtil.e(mContext,"delete req str="+ delReqJsonObj.toString());
        // Returns whether a request was posted; update treats false as an immediate success.
        return isNeedSerRequest;
    }

    @Override
    public <T> void update(T obj) {
        // False means the rows were already removed locally, so success is reported here; for
        // true, the reply's callbacks report instead.
        if(!(Boolean)obj){
            mAlbumDeleteListener.onDelSuccess(mDelInfos);
        }
    }

    public AbStringHttpResponseListener getHttpResponseListener(){
        return mAbStringHttpResponseListener;
    }

    /**
     * Deletes by day plus file_id when the photo has one, otherwise by day plus local path, and
     * returns the number of rows removed.
     */
    private int delPhotoRecord(PhotoDBDao photoDBDao, BasePhotoObject photoOjbect){

        String delClause = "day_id=? ";
        String[]delArgs = new String[2];
        int delNum;
        delArgs[0] = photoOjbect.getDayId();
        if (!AbStrUtil.isEmpty(photoOjbect.getFileId())) {
            delClause = delClause + "and file_id=?";
            delArgs[1] = photoOjbect.getFileId();
        } else if (!AbStrUtil.isEmpty(photoOjbect.getLocalPath())){
            delClause = delClause + "and local_path=?";
            delArgs[1] = photoOjbect.getLocalPath();
        }
        delNum =  photoDBDao.delete(delClause, delArgs);

        return delNum;
    }


    /**
     * 删除数据库中已标记删除的照片信息
     */
    private void delPhotosRecord(){

        PhotoDBDao photoDBDao = new PhotoDBDao(mContext);
        try{
            // One writable connection serves every deletion in the list and is closed in finally
            // even if a delete throws.
            photoDBDao.startWritableDatabase(false);
            for (int i = 0; i< mDelInfos.size(); i++) {
                DelPhotoInfo delPhotoInfo = mDelInfos.get(i);
                if (null != delPhotoInfo.getPhotoObject()) {
                    if (delPhotoInfo.getIsDeleted())
                        delPhotoRecord(photoDBDao, delPhotoInfo.getPhotoObject());
                }
            }

        }finally {
            photoDBDao.closeDatabase();
        }
    }

}
