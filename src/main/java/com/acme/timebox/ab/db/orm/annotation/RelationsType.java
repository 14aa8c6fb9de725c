/*
 * String constants naming the one-to-one, one-to-many and many-to-many relation kinds.
 */
package com.acme.timebox.ab.db.orm.annotation;

public class RelationsType {
	/** 一对一的关系 */
	public final static String one2one = "one2one";
    /** 一对多的关系 */
    public final static String one2many = "one2many";
   
    /** 多对多的关系*/
    public final static String many2many = "many2many";
}
