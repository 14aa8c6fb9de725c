/*
 * SQLiteOpenHelper whose schema comes from annotated entity classes. onCreate issues one CREATE
 * TABLE IF NOT EXISTS per listed class. An upgrade drops every listed table and recreates it,
 * discarding the stored rows. The static table-name and column-field helpers are also used by the
 * DAO base class, so both sides see the same columns.
 */
package com.acme.timebox.ab.db.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.acme.timebox.ab.db.orm.annotation.Column;
import com.acme.timebox.ab.db.orm.annotation.Id;
import com.acme.timebox.ab.db.orm.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库帮助类: 按实体类的注解(@Table, @Column, @Id)建表, 升级时删表重建.
 */
public class AbDBHelper extends SQLiteOpenHelper {

	/** 实体类 */
	private Class<?>[] modelClasses;

	public AbDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			Class<?>[] modelClasses) {
		super(context, name, factory, version);
		this.modelClasses = modelClasses;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> clazz : modelClasses) {
			db.execSQL(getCreateTableSql(clazz));
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Class<?> clazz : modelClasses) {
			db.execSQL("DROP TABLE IF EXISTS " + getTableName(clazz));
		}
		onCreate(db);
	}

	/**
	 * 实体类的表名(@Table).
	 */
	public static String getTableName(Class<?> clazz) {
		// Throws NullPointerException for a class that has no @Table annotation.
		return clazz.getAnnotation(Table.class).name();
	}

	/**
	 * 实体类及其父类中带@Column注解的字段(已设为可访问).
	 */
	public static List<Field> getColumnFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		// Walks up the class hierarchy, so inherited @Column fields are included, with the
		// subclass's fields ahead of each superclass's.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Column.class)) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	/**
	 * 字段的列类型: @Column(type)给出时用它, 否则按Java类型.
	 */
	private static String getColumnType(Field field) {
		String type = field.getAnnotation(Column.class).type();
		// A non-empty type attribute overrides the type derived from the Java field.
		if (type.length() > 0) {
			return type;
		}
		Class<?> fieldType = field.getType();
		if (fieldType == int.class || fieldType == Integer.class || fieldType == long.class || fieldType == Long.class) {
			return "INTEGER";
		}
		if (fieldType == double.class || fieldType == Double.class) {
			return "REAL";
		}
		// Any other type, such as String, boolean or float, is declared as TEXT.
		return "TEXT";
	}

	private static String getCreateTableSql(Class<?> clazz) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(getTableName(clazz)).append(" (");
		List<Field> fields = getColumnFields(clazz);
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(field.getAnnotation(Column.class).name()).append(' ');
			// An @Id field becomes the autoincrement key whatever its Java type. An @Id id plus a
			// String @Column name in table t gives CREATE TABLE IF NOT EXISTS t (id INTEGER
			// PRIMARY KEY AUTOINCREMENT, name TEXT).
			if (field.isAnnotationPresent(Id.class)) {
				sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				sql.append(getColumnType(field));
			}
		}
		sql.append(')');
		return sql.toString();
	}
}
