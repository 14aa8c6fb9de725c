/*
 * Builds an encrypted "uploadpics" request for one day's unfinished photos, posts it, and passes
 * the server's reply to UploadManager to start the actual transfer. getObject chooses either a
 * single-photo request (the day is read from the database by id and the photo is matched by local
 * path) or a batch request (every uncompleted photo of the given day), and update posts the
 * resulting JSON. The response listener decrypts the reply, writes each returned file id into its
 * photo row and marks the row completed, then hands the first returned day to UploadManager.
 * mPhotoList is filled while the request is built and is what the failure handler broadcasts to.
 * mIsUploding blocks a second batch request until the reply ends.
 */
package com.acme.timebox.ab.dataloader;

import com.acme.timebox.net.NetConfig;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.acme.timebox.R;
import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.Object.DaysRequestObject;
import com.acme.timebox.ab.Object.DaysResponseObject;
import com.acme.timebox.ab.db.dao.DayDBDao;
import com.acme.timebox.ab.db.dao.PhotoDBDao;
import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.ab.http.AbHttpUtil;
import com.acme.timebox.ab.http.AbStringHttpResponseListener;
import com.acme.timebox.ab.task.AbTaskObjectListener;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.ab.util.AbToastUtil;
import com.acme.timebox.net.ThreeDes;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTaskListener extends AbTaskObjectListener{
	private Context mContext = null;
	private DayObject mDayObject = null;
	private boolean mIsSingle = false;
	/**
	 * Set true only when a batch request is built, and cleared by the success, finish and failure
	 * callbacks; single requests never check it.
	 */
	private boolean mIsUploding = false;
	
	/**
	 * mDayId and mLocalPath are set only by the second constructor, so with the first one
	 * mLocalPath stays null when it is handed to startUpload.
	 */
	private String mDayId = null;
	private String mLocalPath  = null;
	//本次请求的图片，失败时按各自的进度action通知
	private List<BasePhotoObject> mPhotoList = null;
	
	//拿到fileid后，上传图片
	private AbStringHttpResponseListener  mAbStringHttpResponseListener = new AbStringHttpResponseListener() {
		// Receives the DaysResponseObject that onDataHandle passes to sendSuccessMessage; only the
		// first returned day is uploaded.
		@Override
		public void onSuccess(int statusCode, Object content) {
			DayObject dayObject = ((DaysResponseObject)content).getDays().get(0);
			UploadManager.getInstance(mContext).startUpload(dayObject,mLocalPath);
			mIsUploding = false;
		}
		
		@Override
        public void onDataHandle(int statusCode, String content)
        {
			AbLogUtil.e(mContext, "upload get fileId response="+ThreeDes.decryptString(content));
            // An empty reply sends neither a success nor a failure message from here.
            if (!AbStrUtil.isEmpty(content))
            {
                try
                {
                	//将服务端网络数据加密字符串解密后，拿到总json对象
                    DaysResponseObject daysResObject = new DaysResponseObject();
                    JSONObject daysResJsonObject = new JSONObject(ThreeDes.decryptString(content));
                    //通过解密出的总json对象，拿到天的对象
                    daysResObject.toUploadObject(daysResJsonObject);
                    // Status 0 means the server accepted the request; any other status goes to
                    // onFailure, which notifies each requested photo.
                    if(daysResObject.getStatus() == 0){ 
                    	List<DayObject> days  = daysResObject.getDays();
                    	//更新上传数据库中此id上传状态的二状态为已完成
            			PhotoDBDao photoDBDao = new PhotoDBDao(mContext);
            			photoDBDao.startWritableDatabase(false);
            			for(int i = 0 ;i<days.size(); i++){
            				
            				List<BasePhotoObject> pics = days.get(i).getPics();
            				for(int j = 0;j <pics.size();j++){
            					
            					ContentValues contentValue =  new ContentValues();
            		    		contentValue.put("file_id", pics.get(j).getFileId());//更新id
            		    		contentValue.put("upload_comppleted", 1);//更新状态
            		    		// Only rows whose file_id is still empty match, so a row that
            		    		// already has an id is left alone; e.g. "a.jpg" on day "d1" with
            		    		// file_id "" gets the server's id and upload_comppleted 1.
            		    		photoDBDao.update(contentValue, "file_name=? and day_id=? and file_id=?",  new String[]{pics.get(j).getFileName(),pics.get(j).getDayId(),""});
            				}
            			}
            			 //验证拿到的响应数据
            			JSONObject uploadGetFileIdJsonObject = new JSONObject();
                    	// The parsed object is serialized again only to be logged on the next
                    	// line.
                    	daysResObject.toJson(uploadGetFileIdJsonObject);
                    	AbLogUtil.e(mContext, "response to Object json="+uploadGetFileIdJsonObject.toString());
                    	//操作完数据库，释放数据库资源
                    	photoDBDao.closeDatabase();
                    	
                        sendSuccessMessage(statusCode, daysResObject);
                    }else {  	
                        sendFailureMessage(statusCode, content, new Exception("request fileid fail!"));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // A reply that is not valid JSON takes the same failure path as a rejected
                    // status.
                    sendFailureMessage(statusCode, content, e);
                }
            }
        }

		@Override
		public void onStart() {
			
		}

		@Override
		public void onFinish() {
			mIsUploding = false;
		}

		@Override
		public void onFailure(int statusCode, String content, Exception error) {
			AbToastUtil.showToast(mContext, R.string.album_uploaded_fail);
			
			// Each photo gets its own action, PROGRESS_ACTION followed by its local path and day
			// id, so only that photo's progress receiver hears the failure.
			for (BasePhotoObject photo : mPhotoList) {
				Intent intent = new Intent(AbConstant.PROGRESS_ACTION + photo.getLocalPath() + photo.getDayId());
				intent.putExtra(AbConstant.UPLOAD_FAIL_MSG, true);
				mContext.sendBroadcast(intent);
			}
			
			mIsUploding = false;
			
		}
		
	};
	
	/**
	 * Batch constructor: the day is supplied directly and getBatchPicJson reads it.
	 */
	public UploadTaskListener(Context context,DayObject dayObject,boolean singleUpload){
		mContext = context;
		mDayObject = dayObject;
		mIsSingle = singleUpload;
	}
	
	/**
	 * Single-photo constructor: the day is looked up by mDayId when the request is built.
	 */
	public UploadTaskListener(Context context,String dayId,String localPath,boolean singleUpload){
		mContext = context;
		mDayId = dayId;
		mLocalPath = localPath;
		mIsSingle = singleUpload;
	}
	
	private JSONObject getSinglePicJson(){
		//按dayId从数据库取出天的对象
		DayDBDao dayDBDao = new DayDBDao(mContext);
		dayDBDao.startReadableDatabase();
		List<DayObject> dayList = dayDBDao.queryList("day_id=?", new String[]{mDayId});
		// If no row matches mDayId, mDayObject keeps whatever value it already had.
		if(dayList.size()>0){
			mDayObject = dayList.get(0);
		}
		dayDBDao.closeDatabase();
		
		//先构造出DaysRequestObject再往下走
		DaysRequestObject daysReqObject = new DaysRequestObject();
		daysReqObject.setAction("uploadpics");
    	daysReqObject.setGoingId(mDayObject.getGoingId());
    	
    	// Copies just the fields the request needs into a fresh DayObject instead of sending the
    	// stored one.
    	DayObject dayObject = new DayObject();
    	dayObject.setDayId(mDayObject.getDayId());
    	dayObject.setAction("uploadpics");
		dayObject.setGoingId(mDayObject.getGoingId());
    	dayObject.setTitle(mDayObject.getDayTitle());
    	dayObject.setDayDate(mDayObject.getDayDate());
    	
    	daysReqObject.addDayObject(dayObject);
		
		//从数据库获取日志的全部图片
		PhotoDBDao photoDBDao = new PhotoDBDao(mContext);
		photoDBDao.startReadableDatabase();
		// Selects photos of this day that are not completed and whose local_path equals
		// mLocalPath, so usually the one photo the caller named.
		List<BasePhotoObject> photoList = photoDBDao.queryList("day_id=? and upload_comppleted=? and local_path=?",  new String[]{mDayObject.getDayId(),String.valueOf(0),mLocalPath});
		photoDBDao.closeDatabase();
		
		//将图片信息存入dayObject
		dayObject.setPics(photoList);
		mPhotoList = photoList;
		
    	JSONObject daysReqJsonObject = new JSONObject();
    	try {
			// If serialization throws, the partly filled JSON is still logged and returned for
			// posting.
			daysReqObject.toJsonForGoingId(daysReqJsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	AbLogUtil.e(mContext, "upload get fileid request="+ daysReqJsonObject.toString());
		
    	
    	return daysReqJsonObject;
	}
	
	/**
	 * Same request shape as getSinglePicJson, but for the day given at construction and with every
	 * uncompleted photo whose local path is non-empty.
	 */
	private JSONObject getBatchPicJson(){
		//先构造出DaysRequestObject再往下走
		DaysRequestObject daysReqObject = new DaysRequestObject();
		daysReqObject.setAction("uploadpics");
    	daysReqObject.setGoingId(mDayObject.getGoingId());
    	
    	DayObject dayObject = new DayObject();
    	dayObject.setDayId(mDayObject.getDayId());
    	dayObject.setAction("uploadpics");
		dayObject.setGoingId(mDayObject.getGoingId());
    	dayObject.setTitle(mDayObject.getDayTitle());
    	dayObject.setDayDate(mDayObject.getDayDate());
    	
    	daysReqObject.addDayObject(dayObject);
				
		
		//从数据库获取日志的全部图片
		PhotoDBDao photoDBDao = new PhotoDBDao(mContext);
		photoDBDao.startReadableDatabase();
		List<BasePhotoObject> photoList = photoDBDao.queryList("day_id=? and upload_comppleted=? and local_path!=?",  new String[]{mDayObject.getDayId(),String.valueOf(0),""});
		photoDBDao.closeDatabase();
		
		//将图片信息存入dayObject
		dayObject.setPics(photoList);
		mPhotoList = photoList;
		
    	JSONObject daysReqJsonObject = new JSONObject();
    	try {
			daysReqObject.toJsonForGoingId(daysReqJsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	AbLogUtil.e(mContext, "upload get fileid request="+ daysReqJsonObject.toString());
		
    	
    	return daysReqJsonObject;
	}
	@Override
	public JSONObject getObject(){
		JSONObject reqJsonObj = null;
		// A single request is built on every call, while a batch request is built only when none
		// is in flight; otherwise null is returned and update posts nothing.
		if(mIsSingle){
			reqJsonObj = getSinglePicJson();
		}
		//防止批量的情况下，在正在上传的时候，再次点击上传
		else if(!mIsUploding){
			reqJsonObj = getBatchPicJson();
			// Set after the query, so the failure handler's mPhotoList belongs to this request.
			mIsUploding = true;
		}
		
		return reqJsonObj;
	}
	

	
	@Override
	public <T> void update(T obj) {
		JSONObject daysReqJsonObject = (JSONObject)obj;
		// Null here means getObject skipped a batch; otherwise the JSON text is encrypted with
		// ThreeDes and posted to GOING_URL with the shared response listener.
		if(daysReqJsonObject!=null){
			//网络请求
			AbHttpUtil.getInstance(mContext).postStringBody(NetConfig.GOING_URL, ThreeDes.encryptString(daysReqJsonObject.toString()),mAbStringHttpResponseListener);
		}
	}
}
