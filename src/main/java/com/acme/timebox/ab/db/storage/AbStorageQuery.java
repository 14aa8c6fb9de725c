/*
 * Plain holder for a query's where clause, its positional arguments and an order-by string; each
 * field starts null and its getter returns it unchanged.
 */
package com.acme.timebox.ab.db.storage;

/**
 * 数据库查询条件: where子句及其参数, 排序.
 */
public class AbStorageQuery {

	private String whereClause = null;
	private String[] whereArgs = null;
	private String orderBy = null;

	/**
	 * The clause and its arguments are only set together, so one call always replaces both.
	 */
	public void setWhereClause(String whereClause, String[] whereArgs) {
		this.whereClause = whereClause;
		this.whereArgs = whereArgs;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public String[] getWhereArgs() {
		return whereArgs;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getOrderBy() {
		return orderBy;
	}
}
