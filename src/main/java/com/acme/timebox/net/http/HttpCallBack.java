package com.acme.timebox.net.http;

public interface HttpCallBack {

	/**
	 * 请求开始
	 */
	void onStart();

	/**
	 * 请求失败
	 * 
	 * @param failerMsg
	 *            失败信息
	 */
	void onFailer(String failerMsg);

	/**
	 * 请求成功
	 * 
	 * @param result
	 *            返回内容(已解密的)
	 */
	void onSuccess(String result);

	/**
	 * 请求错误
	 */
	void onError(HttpResponse response);
}
