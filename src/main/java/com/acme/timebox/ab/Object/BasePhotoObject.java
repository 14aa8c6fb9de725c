/*
 * Represents one photo of a day album in three forms: a row of the album_photo table through the
 * ORM annotations, a JSON object exchanged with the server, and a Parcel for passing between
 * Android components. Each form covers a different subset of fields. The JSON keys have their own
 * names and leave out the id, local path and upload state. The Parcel carries most fields in a
 * fixed order that the private constructor reads back. toObject also derives the upload state from
 * the brief URL, and DayObject uses the add-photo flag to mark a placeholder entry.
 */
package com.acme.timebox.ab.Object;

import android.os.Parcel;
import android.os.Parcelable;

import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.ab.db.orm.annotation.Column;
import com.acme.timebox.ab.db.orm.annotation.Id;
import com.acme.timebox.ab.db.orm.annotation.Table;
import com.acme.timebox.ab.util.AbJsonUtil;
import com.acme.timebox.ab.util.AbStrUtil;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "album_photo")
public class BasePhotoObject implements Parcelable {
	private static final String TAG = BasePhotoObject.class.getSimpleName();
	/**
	 * The ORM maps columns by these string values, not by the constant names, so changing a value
	 * changes the column the annotation points at.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DAY_ID = "day_id";
	public static final String COLUMN_FILE_NAME = "file_name";
	public static final String COLUMN_FILE_ID = "file_id";
	public static final String COLUMN_LOCAL_PATH = "local_path";
	public static final String COLUMN_SERVER_BREF_URL = "server_bref_url";
	public static final String COLUMN_SERVER_URL = "server_url";
	public static final String COLUMN_DELETED = "deleted";
	public static final String COLUMN_UPLOAD_COMPPLETED = "upload_comppleted";
	public static final String COMLUM_CAMER_TYPE = "camera_type";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_IS_ADD_PHOTO = "is_add_photo";

	@Column(name = COLUMN_ID)
	@Id
	private int mId;
	@Column(name = COLUMN_DAY_ID)
	private String mDayId = "";
	@Column(name = COLUMN_FILE_NAME)
	private String mFileName = "";
	@Column(name = COLUMN_FILE_ID)
	private String mFileId = "";
	// 本地路径
	@Column(name = COLUMN_LOCAL_PATH)
	private String mLocalPath = "";
	@Column(name = COLUMN_SERVER_BREF_URL)
	private String mServerBrefUrl = "";
	// 服务器url
	@Column(name = COLUMN_SERVER_URL)
	private String mServerUrl = "";
	private String mFileMemo = "";
	// 照片上传状态
	@Column(name = COLUMN_UPLOAD_COMPPLETED, type = "INTEGER")
	private int mUploadCompleted = 0;
	@Column(name = COMLUM_CAMER_TYPE, type = "INTEGER")
	private int mCameraType = 0;
	@Column(name = COLUMN_TIME)
	private String mTime = "";
	/**
	 * Stored as an int flag; DayObject.toObject sets it to 1 only on the entry it inserts at index
	 * 0 of a day's pics list.
	 */
	@Column(name = COLUMN_IS_ADD_PHOTO)
	private int mIsAddPhoto = 0;
	private String mGdgpsX = "";
	private String mGdgpsY = "";

	public BasePhotoObject() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: one int, seven strings, one
	 * int, then three strings. Adding or reordering a field on one side without the other shifts
	 * every later read.
	 */
	private BasePhotoObject(Parcel source) {
		mId = source.readInt();
		mDayId = source.readString();
		mFileName = source.readString();
		mFileId = source.readString();
		mLocalPath = source.readString();
		mServerBrefUrl = source.readString();
		mServerUrl = source.readString();
		mFileMemo = source.readString();
		mUploadCompleted = source.readInt();
		mTime = source.readString();
		mGdgpsX = source.readString();
		mGdgpsY = source.readString();
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @param dayId
	 *            the dayId to set
	 */
	public void setDayId(String dayId) {
		this.mDayId = dayId;
	}

	/**
	 * @return the dayId
	 */
	public String getDayId() {
		return mDayId;
	}

	/**
	 * @param fileName
	 *            the fileName to set
	 */
	public void setFileName(String fileName) {
		this.mFileName = fileName;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return mFileName;
	}

	/**
	 * @param fileMemo
	 *            the fileMemo to set
	 */
	public void setFileMemo(String fileMemo) {
		this.mFileMemo = fileMemo;
	}

	/**
	 * @return always an empty string
	 */
	public String getFileMemo() {
		return "";
	}

	/**
	 * @param fileId
	 *            the fileId to set
	 */
	public void setFileId(String fileId) {
		this.mFileId = fileId;
	}

	/**
	 * @return the fileId
	 */
	public String getFileId() {
		return mFileId;
	}

	/**
	 * @param localPath
	 *            the localPath to set
	 */
	public void setLocalPath(String localPath) {
		this.mLocalPath = localPath;
	}

	/**
	 * @return the localPath
	 */
	public String getLocalPath() {
		return mLocalPath;
	}

	/**
	 * @param serverBrefUrl
	 *            the serverBrefUrl to set
	 */
	public void setServerBrefUrl(String serverBrefUrl) {
		this.mServerBrefUrl = serverBrefUrl;
	}

	/**
	 * @return the serverBrefUrl
	 */
	public String getServerBrefUrl() {
		return mServerBrefUrl;
	}

	/**
	 * @param serverUrl
	 *            the serverUrl to set
	 */
	public void setServerUrl(String serverUrl) {
		this.mServerUrl = serverUrl;
	}

	/**
	 * @return the serverUrl
	 */
	public String getServerUrl() {
		return mServerUrl;
	}

	/**
	 * 设置上传状态
	 */
	public void setUploadCompleted(int uploadCompleted) {
		this.mUploadCompleted = uploadCompleted;
	}

	/**
	 * 获取上传状态
	 */
	public int getUploadCompleted() {
		return mUploadCompleted;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(String time) {
		this.mTime = time;
	}

	/**
	 * @return the time
	 */
	public String getTime() {
		return mTime;
	}

	/**
	 * @param gdgpsX
	 *            the gdgpsX to set
	 */
	public void setGdgpsX(String gdgpsX) {
		this.mGdgpsX = gdgpsX;
	}

	/**
	 * @return the gdgpsX
	 */
	public String getGdgpsX() {
		return mGdgpsX;
	}

	/**
	 * @param gdgpsY
	 *            the gdgpsY to set
	 */
	public void setGdgpsY(String gdgpsY) {
		this.mGdgpsY = gdgpsY;
	}

	/**
	 * @return the gdgpsY
	 */
	public String getGdgpsY() {
		return mGdgpsY;
	}

	/**
	 * @param isAddPhoto
	 *            the isAddPhoto flag to set
	 */
	public void setIsAddPhoto(int isAddPhoto) {
		this.mIsAddPhoto = isAddPhoto;
	}

	/**
	 * @return the isAddPhoto flag
	 */
	public int getIsAddPhoto() {
		return mIsAddPhoto;
	}

	/**
	 * Uses server key names that differ from the column names, such as file_url for the server URL
	 * and filebref_url for the brief URL. Id, day id, local path, upload state, camera type and
	 * add-photo flag are not written. put overwrites any key already present in jObject.
	 */
	public void toJson(JSONObject jObject) throws JSONException {
		jObject.put("filename", mFileName);
		jObject.put("filememo", mFileMemo);
		jObject.put("file_id", mFileId);
		jObject.put("file_url", mServerUrl);
		jObject.put("filebref_url", mServerBrefUrl);
		jObject.put("time", mTime);
		jObject.put("gdgps_x", mGdgpsX);
		jObject.put("gdgps_y", mGdgpsY);

	}

	/**
	 * A field changes only when its key is present, so absent keys keep earlier values; for
	 * example, JSON holding only filename and time changes just those two fields. Each value is
	 * read through AbJsonUtil.getString with an empty-string fallback.
	 */
	public void toObject(JSONObject jObject) {
		if (jObject.has("filename")) {
			mFileName = AbJsonUtil.getString(jObject, "filename", "");
		}

		if (jObject.has("filememo")) {
			mFileMemo = AbJsonUtil.getString(jObject, "filememo", "");
		}

		if (jObject.has("file_id")) {
			mFileId = AbJsonUtil.getString(jObject, "file_id", "");
		}

		if (jObject.has("file_url")) {
			mServerUrl = AbJsonUtil.getString(jObject, "file_url", "");
		}

		// A non-empty brief URL marks the photo as uploaded. An empty or missing one leaves
		// mUploadCompleted as it was instead of resetting it.
		if (jObject.has("filebref_url")) {
			mServerBrefUrl = AbJsonUtil.getString(jObject, "filebref_url", "");
			if (!AbStrUtil.isEmpty(mServerBrefUrl)) {
				setUploadCompleted(AbConstant.PHOTO_UPLOADED);
			}
		}
		if (jObject.has("time")) {
			mTime = AbJsonUtil.getString(jObject, "time", "");
		}
		if (jObject.has("gdgps_x")) {
			mGdgpsX = AbJsonUtil.getString(jObject, "gdgps_x", "");
		}
		if (jObject.has("gdgps_y")) {
			mGdgpsY = AbJsonUtil.getString(jObject, "gdgps_y", "");
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeString(mDayId);
		dest.writeString(mFileName);
		dest.writeString(mFileId);
		dest.writeString(mLocalPath);
		dest.writeString(mServerBrefUrl);
		dest.writeString(mServerUrl);
		dest.writeString(mFileMemo);
		dest.writeInt(mUploadCompleted);
		dest.writeString(mTime);
		dest.writeString(mGdgpsX);
		dest.writeString(mGdgpsY);
	}

	/**
	 * The Parcelable contract requires this static field: the framework finds it by name to
	 * rebuild single instances and arrays.
	 */
	public static final Parcelable.Creator<BasePhotoObject> CREATOR = new Creator<BasePhotoObject>() {

		@Override
		public BasePhotoObject createFromParcel(Parcel source) {
			return new BasePhotoObject(source);
		}

		@Override
		public BasePhotoObject[] newArray(int size) {
			return new BasePhotoObject[size];
		}
	};

	@Override
	public String toString() {
		return "dayId=" + mDayId + " localPath=" + mLocalPath + "serverUrl="
				+ mServerUrl;
	}

	/**
	 * Returns 0 because no file descriptors are written into the Parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Camera type is kept only through its ORM column; the JSON methods do not carry it.
	 */
	public void setCameraType(int cameraType) {
		this.mCameraType = cameraType;
	}

	public int getCameraType() {
		return mCameraType;
	}
}
