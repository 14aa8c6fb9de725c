/*
 * Data access for PhotoUploadBlockObject rows, one of the tables registered in DBInsideHelper,
 * each instance with its own new helper.
 */
package com.acme.timebox.ab.db.dao;

import android.content.Context;

import com.acme.timebox.ab.Object.PhotoUploadBlockObject;
import com.acme.timebox.ab.db.DBInsideHelper;
import com.acme.timebox.ab.db.orm.dao.AbDBDaoImpl;

/**
 * 描述：上传图片分块.
 */
public class PhotoUploadDBDao extends AbDBDaoImpl<PhotoUploadBlockObject>{

    public  PhotoUploadDBDao(Context context){
        super(new DBInsideHelper(context),PhotoUploadBlockObject.class);
    }
}
