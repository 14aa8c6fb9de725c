/*
 * Base listener that turns request progress into messages for its Handler, so the callbacks run on
 * that handler's thread rather than the request thread. The send methods build each Message
 * through the handler, so setHandler must come first; AbHttpUtil does this in attachHandler before
 * it starts a request.
 */
package com.acme.timebox.ab.http;

import android.os.Handler;
import android.os.Message;

/**
 * Http响应监听器基类: 请求线程通过消息把开始、失败、成功、完成交给Handler(见 AbHttpClient.ResponderHandler),
 * 回调在Handler的线程里执行.
 */
public abstract class AbHttpResponseListener {

	/** 发送消息的Handler */
	private Handler mHandler;

	/** 请求开始 */
	public abstract void onStart();

	/** 请求完成(成功或失败之后) */
	public abstract void onFinish();

	/**
	 * 请求失败.
	 *
	 * @param statusCode 状态码
	 * @param content 失败信息或响应内容
	 * @param error 异常
	 */
	public abstract void onFailure(int statusCode, String content, Exception error);

	public void sendStartMessage() {
		sendMessage(obtainMessage(AbHttpClient.START_MESSAGE, null));
	}

	public void sendFinishMessage() {
		sendMessage(obtainMessage(AbHttpClient.FINISH_MESSAGE, null));
	}

	public void sendFailureMessage(int statusCode, String content, Exception error) {
		// The array order {statusCode, content, error} is the order in which ResponderHandler
		// reads response[0], [1] and [2].
		sendMessage(obtainMessage(AbHttpClient.FAILURE_MESSAGE, new Object[] {statusCode, content, error}));
	}

	protected void sendMessage(Message msg) {
		mHandler.sendMessage(msg);
	}

	protected Message obtainMessage(int what, Object obj) {
		return mHandler.obtainMessage(what, obj);
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}
}
