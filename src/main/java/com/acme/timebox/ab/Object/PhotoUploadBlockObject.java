/*
 * Holds one slice of a file upload as a row of the album_upload_block table and writes that
 * slice's details into upload request JSON. Each field has a @Column annotation naming its column
 * through the COLUMN_ constants, and mId is marked @Id. The getters and setters only store and
 * return values. toJson adds the slice keys after the base class's own keys, while toObject does
 * nothing, so parsing a response leaves this object unchanged.
 */
package com.acme.timebox.ab.Object;

import com.acme.timebox.ab.db.orm.annotation.Column;
import com.acme.timebox.ab.db.orm.annotation.Id;
import com.acme.timebox.ab.db.orm.annotation.Table;
import com.acme.timebox.ab.util.AbFileUtil;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "album_upload_block")
public class PhotoUploadBlockObject extends BaseRequestObject {

    public final static String COLUMN_ID = "_id";
    public final static String COLUMN_FILEID = "file_id";
    public final static String COLUMN_LOCALPATH = "local_path";
    public final static String COLUMN_OWNER_TYPE = "owner_type";
    public final static String COLUMN_DAY_ID = "day_id";
    public final static String COLUMN_FILE_SIZE = "file_size";
    public final static String COLUMN_SLICE_DATA_LENGTH = "slice_data_length";
    public final static String COLUMN_SLICES = "slices";
    public final static String COLUMN_SLICE_INDEX = "slice_index";
    public final static String COLUMN_SLICE_OFFSET = "slice_offset";
    public final static String COLUMN_MD5 = "md5";
    public final static String COLUMN_IS_UPLOAD = "is_upload";


    @Id
    @Column(name = COLUMN_ID)
    private  int mId;

    @Column(name = COLUMN_FILEID)
    private  String mFileId = "";

    @Column(name = COLUMN_LOCALPATH)
    private  String mLocalPath = "";

    /**
     * Starts at 2 and is sent unchanged as ownertype unless setOwnerType replaces it.
     */
    @Column(name = COLUMN_OWNER_TYPE)
    private  int mOwnerType = 2;

    @Column(name = COLUMN_DAY_ID)
    private  String mDayId = "";

    @Column(name = COLUMN_FILE_SIZE)
    private  long mFileSize = 0;

    @Column(name = COLUMN_SLICE_DATA_LENGTH)
    private  long mSliceDataLength = 0;

    /**
     * Sent as slices. Like mSliceIndex and mSliceOffset, it is only stored and copied out, and
     * nothing here checks it against mFileSize or mSliceDataLength.
     */
    @Column(name = COLUMN_SLICES)
    private  int mSlices = 0;

    @Column(name = COLUMN_SLICE_INDEX)
    private int mSliceIndex = 0 ;

    @Column(name = COLUMN_SLICE_OFFSET)
    private  long mSliceOffset = 0;

    @Column(name = COLUMN_MD5)
    private  String mMd5 = "";

    /**
     * Stored in the table but never written by toJson, the same as mId.
     */
    @Column(name = COLUMN_IS_UPLOAD)
    private  int mIsUpload = 0;

    public PhotoUploadBlockObject() {
        super();
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }


    public void setFileId(String fileId) {
        this.mFileId = fileId;
    }

    public String getFileId() {
        return mFileId;
    }

    public void setLocalPath(String localPath) {
        this.mLocalPath = localPath;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setOwnerType(int ownerType) {
        this.mOwnerType = ownerType;
    }

    public int getOwnerType() {
        return mOwnerType;
    }

    public void setDayId(String dayId) {
        this.mDayId = dayId;
    }

    public String getDayId() {
        return mDayId;
    }

    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setSliceDataLength(long dataLength) {
        mSliceDataLength = dataLength;
    }

    public long getSliceDataLength() {
        return mSliceDataLength;
    }

    public void setSlices(int slices) {
        mSlices = slices;
    }

    public int getSlices() {
        return mSlices;
    }

    public void setSliceIndex(int index) {
        mSliceIndex = index;
    }

    public int getSliceIndex() {
        return mSliceIndex;
    }

    public void setSliceOffset(long offset) {
        mSliceOffset = offset;
    }

    public long getSliceOffset() {
        return mSliceOffset;
    }

    public void setMd5(String md5) {
        this.mMd5 = md5;
    }

    public String getMd5() {
        return mMd5;
    }

    public void setIsUpload(int isUpload) {
        this.mIsUpload = isUpload;
    }

    public int getIsUpload() {
        return mIsUpload;
    }


    /**
     * Request keys differ from the column names: mDayId goes out as ownerid, mSliceDataLength as
     * datasize and mSliceIndex as sliceno.
     */
    @Override
    public void toJson(JSONObject jsonObject) throws JSONException {
        // Base keys go in first, so a put below with the same key would overwrite the base value.
        super.toJson(jsonObject);
        jsonObject.put("fileid", mFileId);
        // Only the name taken from mLocalPath is sent, never the full local path.
        jsonObject.put("filename", AbFileUtil.getFileName(mLocalPath));
        jsonObject.put("ownertype", mOwnerType);
        jsonObject.put("ownerid", mDayId);
        jsonObject.put("filesize", mFileSize);
        jsonObject.put("datasize", mSliceDataLength);
        jsonObject.put("slices", mSlices);
        jsonObject.put("sliceno", mSliceIndex);
        jsonObject.put("sliceoffset", mSliceOffset);
        jsonObject.put("md5", mMd5);
    }

    /**
     * Empty, so no value from a JSON response is copied into this object.
     */
    @Override
    public void toObject(JSONObject jsonObject) {

    }

}
