/*
 * Callbacks a data load reports: start, success with result, failure.
 */
package com.acme.timebox.ab.view;

public interface ViewRefreshListener {
	public void onDataStart();
	public void onDataSuccess(Object data);
	public void onDataFail(Object data);
}
