/*
 * Data access for DayObject rows; every instance builds its own DBInsideHelper, and callers open
 * and close the database around each use.
 */
package com.acme.timebox.ab.db.dao;

import android.content.Context;

import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.db.DBInsideHelper;
import com.acme.timebox.ab.db.orm.dao.AbDBDaoImpl;

/**
 * 描述：天.
 */
public class DayDBDao extends AbDBDaoImpl<DayObject>{

    public  DayDBDao(Context context){
        super(new DBInsideHelper(context),DayObject.class);
    }
}
