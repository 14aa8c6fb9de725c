/*
 * Listener for a GET download that only carries the target File, which AbHttpUtil.get writes into;
 * its start, finish and failure callbacks do nothing.
 */
package com.acme.timebox.ab.http;

import java.io.File;

/**
 * 文件下载响应监听器: 下载内容写入构造时给出的文件.
 */
public class AbFileHttpResponseListener extends AbHttpResponseListener {

	/** 下载保存的文件 */
	private File mFile;

	public AbFileHttpResponseListener(File file) {
		this.mFile = file;
	}

	public File getFile() {
		return mFile;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onFailure(int statusCode, String content, Exception error) {
	}
}
