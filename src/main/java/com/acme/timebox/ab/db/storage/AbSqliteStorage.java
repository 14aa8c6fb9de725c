/*
 * Runs DAO queries on the shared executor from AbThreadFactory and delivers the outcome on the
 * main thread through a Handler bound to the main looper. The query takes its where clause,
 * arguments and order from the AbStorageQuery. Any exception turns into onFailure with
 * ERROR_CODE_SELECT, and the dao's database is closed in every case when the worker finishes.
 */
package com.acme.timebox.ab.db.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.acme.timebox.ab.db.orm.dao.AbDBDaoImpl;
import com.acme.timebox.ab.task.thread.AbThreadFactory;

import java.util.List;

/**
 * 数据库异步操作: 在后台线程查询, 结果在主线程交给监听器.
 */
public class AbSqliteStorage {

	/** 查询失败的错误码 */
	public static final int ERROR_CODE_SELECT = 1;

	private static volatile AbSqliteStorage mAbSqliteStorage = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Double-checked lazy singleton; the volatile field makes the fully built instance visible to
	 * other threads.
	 */
	public static AbSqliteStorage getInstance(Context context) {
		if (mAbSqliteStorage == null) {
			synchronized (AbSqliteStorage.class) {
				if (mAbSqliteStorage == null) {
					mAbSqliteStorage = new AbSqliteStorage();
				}
			}
		}
		return mAbSqliteStorage;
	}

	private AbSqliteStorage() {
	}

	/**
	 * 按条件查询.
	 *
	 * @param storageQuery 查询条件
	 * @param dao 数据访问对象
	 * @param dataSelectListener 查询结果监听器
	 */
	public void findData(final AbStorageQuery storageQuery, final AbDBDaoImpl<?> dao,
			final AbSqliteStorageListener.AbDataSelectListener dataSelectListener) {
		AbThreadFactory.getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				try {
					dao.startReadableDatabase();
					// The list is built completely on the worker before the post, so the listener
					// gets a finished list.
					final List<?> items = dao.queryList(null, storageQuery.getWhereClause(), storageQuery.getWhereArgs(),
							null, null, storageQuery.getOrderBy(), null);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dataSelectListener.onSuccess(items);
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dataSelectListener.onFailure(ERROR_CODE_SELECT, "查询数据失败");
						}
					});
				} finally {
					// This can run before the posted callback does, so listeners must not expect
					// the dao's database to still be open.
					dao.closeDatabase();
				}
			}
		});
	}
}
