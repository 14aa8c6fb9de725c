/*
 * Plain string constants naming the database operations insert, delete, query, update and
 * query_insert; nothing here checks that they are used.
 */
package com.acme.timebox.ab.db.orm.annotation;

public class ActionType {
    
    /** 新增 */
    public final static String insert = "insert";
    /** 删除 */
    public final static String delete = "delete";
    /** 查询 */
    public final static String query = "query";
    /** 修改 */
    public final static String update = "update";
    /** 新增 ， 无重复数据则新增 */
    public final static String query_insert = "query_insert";
}
