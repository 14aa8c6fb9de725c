/*
 * Data access for BasePhotoObject rows over a new DBInsideHelper; UploadTaskListener queries
 * photos and updates their upload state through it.
 */
package com.acme.timebox.ab.db.dao;

import android.content.Context;

import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.db.DBInsideHelper;
import com.acme.timebox.ab.db.orm.dao.AbDBDaoImpl;

/**
 * 描述：图片.
 */
public class PhotoDBDao extends AbDBDaoImpl<BasePhotoObject>{

    public  PhotoDBDao(Context context){
        super(new DBInsideHelper(context),BasePhotoObject.class);
    }
}
