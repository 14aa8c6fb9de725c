/*
 * Uploads one slice of a local photo file and records the result. getObject reads the slice bytes
 * from mPhotoUploadBlockObject's path and offset and stores their MD5 on that object. It then
 * posts a JSON header followed by the raw bytes, and the answer comes back through
 * mHttpResponseListener. On a status-0 reply the listener marks the slice row uploaded and counts
 * the file's uploaded slices. When that count reaches the slice total, it marks the photo row
 * complete. In both success and transport failure it broadcasts a progress intent whose action is
 * built from the photo's local path and day id.
 */
package com.acme.timebox.ab.dataloader;

import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.net.NetConfig;
import android.content.Context;
import android.content.Intent;

import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.Object.BaseResponseObject;
import com.acme.timebox.ab.Object.PhotoUploadBlockObject;
import com.acme.timebox.ab.db.dao.PhotoDBDao;
import com.acme.timebox.ab.db.dao.PhotoUploadDBDao;
import com.acme.timebox.ab.http.AbHttpClient;
import com.acme.timebox.ab.http.AbHttpResponseListener;
import com.acme.timebox.ab.http.AbHttpUtil;
import com.acme.timebox.ab.http.AbStringHttpResponseListener;
import com.acme.timebox.ab.task.AbTaskObjectListener;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.ab.util.AbToastUtil;
import com.acme.timebox.net.ThreeDes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改说明:数据加载结果监听类
 * 
 * 类说明：数据加载
 * 
 */

public class PhotoUploadSliceTaskListener extends AbTaskObjectListener {
	
    /**
     * Slice descriptor shared by both halves: getObject reads path, offset and length from it and
     * sets the MD5, and onDataHandle sets is_upload to 2 on it before writing it back.
     */
    private PhotoUploadBlockObject mPhotoUploadBlockObject = null;
	private Context mContext = null;
    
	/**
	 * 构造
	 * @param context 上下文
	 * @param photoUploadBlockObject 待上传的照片片断对象
	 */
	public PhotoUploadSliceTaskListener(Context context, PhotoUploadBlockObject photoUploadBlockObject) {
		this.mPhotoUploadBlockObject = photoUploadBlockObject;
		this.mContext = context;
	}
	
	/**
	 * The handler goes to the same listener object that getObject passes to the post, so it must
	 * be set before getObject runs to take effect on that request.
	 */
	public void setResponderHandler(AbHttpClient.ResponderHandler responderHandler){
		mHttpResponseListener.setHandler(responderHandler);
	}
	
	/**
	 * 请求数据接口回调
	 */
	private AbStringHttpResponseListener mHttpResponseListener = new AbStringHttpResponseListener(){
		
		//开始执行前
		@Override
        public void onStart() {
            // called before request is started
			
        }

		
		//接收数据成功
		@Override
		public void onSuccess(int statusCode, Object content) {
			
			AbLogUtil.e(mContext, "upload slice successful!");

		}
		
		//数据处理
		@Override
		public void onDataHandle(int statusCode, String content){
		
			AbLogUtil.e(mContext, "slice response body="+content);
			
			// An empty body sends neither a success nor a failure message, so callers waiting on
			// either get nothing.
			if (!AbStrUtil.isEmpty(content)) {
				JSONObject retJson = null;
				try {
					retJson = new JSONObject(content);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
	
				BaseResponseObject resObj = new BaseResponseObject();
				try {
					resObj.toObject(retJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				// Status 0 is taken as the slice being accepted; any other status is reported
				// through sendFailureMessage with the raw body.
				if (resObj.getStatus() == 0) {
	
					// 查询当前的picture,判断是否全部上传
					PhotoUploadDBDao photoUploadDBDao = new PhotoUploadDBDao(mContext);
					photoUploadDBDao.startWritableDatabase(false);
	
					// The row is marked uploaded before counting, so the count below already
					// includes this slice.
					mPhotoUploadBlockObject.setIsUpload(2);
					photoUploadDBDao.update(mPhotoUploadBlockObject);
	
					StringBuilder sb = new StringBuilder("file_id=? and is_upload=?");
					String[] selectionArgs = new String[] {mPhotoUploadBlockObject.getFileId(), String.valueOf(2) };
					// Counts rows for this file_id with is_upload 2, which gives the number of
					// slices done so far. For example, 3 of a file's 5 slices gives 3.
					int uploadedCount = photoUploadDBDao.queryCount(sb.toString(),selectionArgs);
					photoUploadDBDao.closeDatabase();
	
					AbLogUtil.e(mContext, "uploadPicName="+mPhotoUploadBlockObject.getLocalPath() + "\nuploaded count="+uploadedCount);
					
					//片断上传成功后更新照片表的上传状态
					
					if (uploadedCount >= mPhotoUploadBlockObject.getSlices()) {
	
						// Clamps the count to the total, so a count of 6 for 5 slices is broadcast
						// as 5 and the receiver's equality test still sees completion.
						uploadedCount = mPhotoUploadBlockObject.getSlices();
	
						PhotoDBDao photoDBDao = new PhotoDBDao(mContext);
						photoDBDao.startWritableDatabase(false);
						sb = new StringBuilder("day_id=? and local_path=?");
						selectionArgs = new String[] {mPhotoUploadBlockObject.getDayId(), mPhotoUploadBlockObject.getLocalPath() };
	
						List<BasePhotoObject> photoList = photoDBDao.queryList(sb.toString(), selectionArgs);
						// The photo row is matched by day id and local path and updated only when
						// exactly one row matches; zero or several matches leave the photo flag
						// unchanged.
						if (photoList.size() == 1) {
	
							BasePhotoObject photoObject = photoList.get(0);
							photoObject.setUploadCompleted(AbConstant.PHOTO_UPLOADED);
	
							photoDBDao.update(photoObject);
	
						}
	
						photoDBDao.closeDatabase();
	
					}
	
					// The action is the prefix plus local path plus day id, so only a receiver
					// registered with exactly that string gets this photo's progress.
					Intent progressIntent = new Intent("com.acme.time.ab.progress" + mPhotoUploadBlockObject.getLocalPath() + mPhotoUploadBlockObject.getDayId());
					AbLogUtil.e(mContext, "send action=com.acme.time.ab.progress" + mPhotoUploadBlockObject.getLocalPath() + mPhotoUploadBlockObject.getDayId());
	
					// The key is spelled "uploaded_silces" here and is read back under the same
					// spelling by the progress receiver.
					progressIntent.putExtra("uploaded_silces", uploadedCount);
					progressIntent.putExtra("total_slices", mPhotoUploadBlockObject.getSlices());
	
					mContext.sendBroadcast(progressIntent);
	
					sendSuccessMessage(statusCode, content);
	
				} else {
	
					Exception e = new Exception("data upload ret error.");
	
					sendFailureMessage(statusCode, content, e);
	
				}
			}
			
		}
				
		//完成后调用，失败，成功
		@Override
		public void onFinish() {
			AbLogUtil.e(mContext, "slice request finish.");
		}

		//返回失败，参数为状态码，响应内容，和异常对象
		@Override
		public void onFailure(int statusCode, String content,Exception error) {
			AbLogUtil.e(mContext, "slice request fail="+content);
			// The failure broadcast uses the same per-photo action and carries upload_fail true,
			// which makes the receiver hide the progress view and unregister.
			Intent progressIntent = new Intent("com.acme.time.ab.progress" + mPhotoUploadBlockObject.getLocalPath() + mPhotoUploadBlockObject.getDayId());
			progressIntent.putExtra("upload_fail", true);
			mContext.sendBroadcast(progressIntent);
			AbToastUtil.showToast(mContext, "connection fail!");
		}

	};
	
	public AbHttpResponseListener getAbHttpResponseListener(){		
		return mHttpResponseListener;
	}
	
	/**
	 * 获取数据
	 */
	@Override
    public  String[] getObject() {
		
		//此处进行http执行
		AbLogUtil.d(mContext, "album get object");
		
		JSONObject reqHeadJson = new JSONObject();
		
		// A null result means the slice could not be read, and in that case no request is sent.
		byte[] data = getFileData();
		
		if (data == null) {
			AbLogUtil.e(mContext, "upload slice data read fail!");
			return null;
		}
		
		// An empty MD5 is only logged; the request still goes out with that value in the header.
		String md5 = ThreeDes.encryptMd5(data);
		
		if (AbStrUtil.isEmpty(md5)) {
			AbLogUtil.e(mContext, "upload MD5 is null!");
		}
	
		mPhotoUploadBlockObject.setMd5(md5);
		
		try {
			// The header is serialized after setMd5, so the JSON sent carries this slice's digest.
			mPhotoUploadBlockObject.toJson(reqHeadJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String reqHead = reqHeadJson.toString();
		
		String dataReqBody = "";
		try {
			// ISO-8859-1 maps every byte to one char from 0 to 255, so the binary slice survives
			// as a String whose length equals its byte count.
			dataReqBody = new String(data, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		StringBuilder reqBody = new StringBuilder(reqHead.length()+dataReqBody.length());
		reqBody.append(reqHead);
		reqBody.append(dataReqBody);
				
		AbLogUtil.e(mContext, "slice request body="+reqBody.toString());
        
		Map<String,String> extraHeaders = new HashMap<String,String>();
		// extra-length tells the receiver where the JSON header ends and the slice bytes begin.
		// For example, a 120-char header followed by a 65536-byte slice sends extra-length 120.
		extraHeaders.put("extra-length", String.valueOf(reqHead.length()));
		
		// The reply is delivered to mHttpResponseListener; getObject itself always returns null.
		AbHttpUtil.getInstance(mContext).postStringBody(NetConfig.UPLOAD_URL,extraHeaders, reqBody.toString(), mHttpResponseListener,true);
		
		return null;
	}
	
	/**
	 * 更新数据
	 */
	@Override
	public  <T> void update(T object){
		
	}
	
	private byte[] getFileData(){
		
		File file = new File(mPhotoUploadBlockObject.getLocalPath());
		
		// The buffer holds exactly one slice; the length is narrowed to int, so it must fit in an
		// int.
		byte[] data = new byte[(int)mPhotoUploadBlockObject.getSliceDataLength()];
		RandomAccessFile randomAccessFile = null;
		
		try {
			randomAccessFile = new RandomAccessFile(file, "r");
			// The read starts at the slice's byte offset in the file, so each slice object reads
			// its own region.
			randomAccessFile.seek(mPhotoUploadBlockObject.getSliceOffset());
			randomAccessFile.read(data);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			data = null;
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		} finally{
			// The file is closed in every path, including after a failed read.
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
		
	}
}
