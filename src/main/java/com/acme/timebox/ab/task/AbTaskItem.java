/*
 * Pairs a task listener with the result of its background call: AbTaskQueue stores the result on
 * its own thread and reads it back on the main thread to pass to update.
 */
package com.acme.timebox.ab.task;

/**
 * 任务队列中的一项: 任务监听器及其get得到的结果.
 */
public class AbTaskItem {

	/** 任务监听器 */
	private AbTaskListener listener;

	/** 后台执行得到的结果, 交给update */
	private Object result;

	public AbTaskItem() {
	}

	public AbTaskItem(AbTaskListener listener) {
		this.listener = listener;
	}

	public AbTaskListener getListener() {
		return listener;
	}

	public void setListener(AbTaskListener listener) {
		this.listener = listener;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
