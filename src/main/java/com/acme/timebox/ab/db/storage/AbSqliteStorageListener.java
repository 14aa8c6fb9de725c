package com.acme.timebox.ab.db.storage;

import java.util.List;

/**
 * 数据库异步操作的监听器.
 */
public class AbSqliteStorageListener {

	/**
	 * 查询结果监听器, 在主线程回调.
	 */
	public static abstract class AbDataSelectListener {

		/**
		 * 查询成功.
		 *
		 * @param items 查询到的实体
		 */
		public abstract void onSuccess(List<?> items);

		/**
		 * 查询失败.
		 *
		 * @param statusCode 错误码
		 * @param content 错误信息
		 */
		public abstract void onFailure(int statusCode, String content);
	}
}
