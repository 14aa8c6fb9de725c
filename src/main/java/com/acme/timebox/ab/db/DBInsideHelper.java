/*
 * Opens the local database "album.db" at version 1 and gives the base helper three mapped classes,
 * day, photo and upload block, as its tables; every DAO here builds its own instance.
 */
package com.acme.timebox.ab.db;

import android.content.Context;

import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.Object.PhotoUploadBlockObject;
import com.acme.timebox.ab.db.orm.AbDBHelper;

/**
 * 描述：相册缓存数据库.
 */
public class DBInsideHelper extends AbDBHelper {

    //数据库名
    private static final String DBNAME = "album.db";
    //数据库版本
    private static final int DBVERSION = 1;
    //数据库表
    private static final Class<?>[] clazz = {DayObject.class,BasePhotoObject.class,PhotoUploadBlockObject.class};
    
    public DBInsideHelper(Context context) {
        super(context,DBNAME, null, DBVERSION, clazz);
        
    }

}
