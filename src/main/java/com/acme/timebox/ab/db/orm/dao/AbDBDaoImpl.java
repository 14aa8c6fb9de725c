/*
 * Generic reflective DAO over one annotated table. The constructor caches the table name, the
 * @Column fields and the @Id field, and each call maps entities to ContentValues or cursor rows
 * back to new entities. One SQLiteDatabase handle is held from a start call until closeDatabase,
 * and the query and write methods use it directly, so a start call must come first. One
 * ReentrantLock guards every use of the handle, so calls on one DAO instance from several threads
 * run one at a time.
 */
package com.acme.timebox.ab.db.orm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.acme.timebox.ab.db.orm.AbDBHelper;
import com.acme.timebox.ab.db.orm.annotation.Column;
import com.acme.timebox.ab.db.orm.annotation.Id;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 按注解映射实体类的数据访问基类. 使用前 startReadableDatabase / startWritableDatabase 打开数据库,
 * 用完 closeDatabase. 条件与值都以参数传入.
 *
 * @param <T> 实体类(带@Table, 字段带@Column, 主键带@Id)
 */
public abstract class AbDBDaoImpl<T> {

	private AbDBHelper dbHelper;
	private Class<T> clazz;
	private String tableName;
	/** 带@Column的字段 */
	private List<Field> columnFields;
	/** 带@Id的字段 */
	private Field idField;

	private SQLiteDatabase db = null;
	/** 是否在事务中 */
	private boolean transaction = false;
	private final ReentrantLock lock = new ReentrantLock();

	public AbDBDaoImpl(AbDBHelper dbHelper, Class<T> clazz) {
		this.dbHelper = dbHelper;
		this.clazz = clazz;
		this.tableName = AbDBHelper.getTableName(clazz);
		this.columnFields = AbDBHelper.getColumnFields(clazz);
		for (Field field : columnFields) {
			if (field.isAnnotationPresent(Id.class)) {
				// If several fields carry @Id, the last one found is used; with none, idField
				// stays null.
				idField = field;
			}
		}
	}

	/**
	 * 以读方式打开数据库.
	 */
	public void startReadableDatabase() {
		lock.lock();
		try {
			// An open handle is reused, so a handle opened for writing also serves reads.
			if (db == null || !db.isOpen()) {
				db = dbHelper.getReadableDatabase();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 以写方式打开数据库.
	 *
	 * @param transaction 是否开启事务(closeDatabase时提交)
	 */
	public void startWritableDatabase(boolean transaction) {
		lock.lock();
		try {
			if (db == null || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}
			if (transaction) {
				db.beginTransaction();
			}
			// closeDatabase reads this flag to decide whether to commit.
			this.transaction = transaction;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 关闭数据库, 有事务时先提交.
	 */
	public void closeDatabase() {
		lock.lock();
		try {
			if (db != null) {
				if (transaction) {
					// Closing always marks the transaction successful, so the work done since
					// startWritableDatabase(true) is committed, never rolled back.
					db.setTransactionSuccessful();
					db.endTransaction();
					transaction = false;
				}
				if (db.isOpen()) {
					db.close();
				}
				// Reset so the next start call opens a fresh handle.
				db = null;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 插入一条, 主键自增.
	 *
	 * @return 新行的rowId, 失败为-1
	 */
	public long insert(T entity) {
		lock.lock();
		try {
			return db.insert(tableName, null, getContentValues(entity));
		} finally {
			lock.unlock();
		}
	}

	public void insertList(List<T> entityList) {
		for (T entity : entityList) {
			insert(entity);
		}
	}

	/**
	 * 按主键更新一条.
	 *
	 * @return 更新的行数
	 */
	public int update(T entity) {
		lock.lock();
		try {
			// The key is bound as text: id 5 gives "<id column>=?" with the argument "5".
			String id = String.valueOf(idField.get(entity));
			// getContentValues leaves out the id column, so the key itself is never rewritten.
			return db.update(tableName, getContentValues(entity),
					idField.getAnnotation(Column.class).name() + "=?", new String[] {id});
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 按条件更新给出的列.
	 */
	public void update(ContentValues values, String whereClause, String[] whereArgs) {
		lock.lock();
		try {
			db.update(tableName, values, whereClause, whereArgs);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 按条件删除.
	 *
	 * @return 删除的行数
	 */
	public int delete(String whereClause, String[] whereArgs) {
		lock.lock();
		try {
			return db.delete(tableName, whereClause, whereArgs);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 按条件计数.
	 */
	public int queryCount(String selection, String[] selectionArgs) {
		lock.lock();
		try {
			// queryNumEntries returns a long, which is narrowed to int.
			return (int) DatabaseUtils.queryNumEntries(db, tableName, selection, selectionArgs);
		} finally {
			lock.unlock();
		}
	}

	public List<T> queryList(String selection, String[] selectionArgs) {
		// Selects all columns, with no grouping, ordering or limit.
		return queryList(null, selection, selectionArgs, null, null, null, null);
	}

	/**
	 * 查询, 参数同 SQLiteDatabase.query.
	 */
	public List<T> queryList(String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		List<T> list = new ArrayList<T>();
		lock.lock();
		Cursor cursor = null;
		try {
			// If only some columns are requested, getEntity skips the missing ones, leaving those
			// fields at their defaults.
			cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			while (cursor.moveToNext()) {
				list.add(getEntity(cursor));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// The cursor is closed before the lock is released, even when the query or the mapping
			// throws.
			lock.unlock();
		}
		return list;
	}

	/** 实体的列值(不含自增主键) */
	private ContentValues getContentValues(T entity) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columnFields) {
				// Skipped so SQLite assigns the autoincrement key on insert.
				if (field == idField) {
					continue;
				}
				String column = field.getAnnotation(Column.class).name();
				Object value = field.get(entity);
				if (value == null) {
					values.putNull(column);
				} else if (value instanceof Integer) {
					values.put(column, (Integer) value);
				} else if (value instanceof Long) {
					values.put(column, (Long) value);
				} else if (value instanceof Double) {
					values.put(column, (Double) value);
				} else {
					// Any other type is stored as its toString, e.g. Boolean true as "true".
					values.put(column, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/** 由游标当前行生成实体, 只填查询到的列 */
	private T getEntity(Cursor cursor) {
		try {
			// Needs an accessible no-argument constructor; if it is missing, the failure is
			// wrapped in an IllegalStateException.
			T entity = clazz.newInstance();
			for (Field field : columnFields) {
				int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
				// A missing column or an SQL NULL leaves the field at its default, so a primitive
				// int stays 0.
				if (index < 0 || cursor.isNull(index)) {
					continue;
				}
				Class<?> type = field.getType();
				if (type == int.class || type == Integer.class) {
					field.set(entity, cursor.getInt(index));
				} else if (type == long.class || type == Long.class) {
					field.set(entity, cursor.getLong(index));
				} else if (type == double.class || type == Double.class) {
					field.set(entity, cursor.getDouble(index));
				} else {
					// Fields of any other type must accept a String, or set throws
					// IllegalArgumentException.
					field.set(entity, cursor.getString(index));
				}
			}
			return entity;
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
