/*
 * Holds the four message codes that a request thread posts, and ResponderHandler, which turns each
 * message into the matching listener callback. The message obj is an Object[] holding status code
 * and content for success, or status code, text and exception for failure; start and finish carry
 * nothing.
 */
package com.acme.timebox.ab.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Http请求消息类型, 及在主线程分发响应消息的Handler.
 */
public class AbHttpClient {

	/** 成功 */
	public static final int SUCCESS_MESSAGE = 0;
	/** 失败 */
	public static final int FAILURE_MESSAGE = 1;
	/** 开始 */
	public static final int START_MESSAGE = 2;
	/** 完成 */
	public static final int FINISH_MESSAGE = 3;

	/**
	 * 在主线程把响应消息交给监听器.
	 */
	public static class ResponderHandler extends Handler {

		private AbHttpResponseListener mResponseListener;

		/**
		 * Binding to the main looper makes every callback run on the UI thread, whatever thread
		 * sent the message.
		 */
		public ResponderHandler() {
			super(Looper.getMainLooper());
		}

		public void setHttpResponseListener(AbHttpResponseListener responseListener) {
			this.mResponseListener = responseListener;
		}

		@Override
		public void handleMessage(Message msg) {
			Object[] response = (Object[]) msg.obj;
			switch (msg.what) {
			case SUCCESS_MESSAGE:
				// Success reaches only string or binary listeners; for any other type, such as the
				// file listener, a success message calls nothing.
				if (mResponseListener instanceof AbStringHttpResponseListener) {
					((AbStringHttpResponseListener) mResponseListener).onSuccess((Integer) response[0], response[1]);
				} else if (mResponseListener instanceof AbBinaryHttpResponseListener) {
					((AbBinaryHttpResponseListener) mResponseListener).onSuccess((Integer) response[0], (byte[]) response[1]);
				}
				break;
			case FAILURE_MESSAGE:
				mResponseListener.onFailure((Integer) response[0], (String) response[1], (Exception) response[2]);
				break;
			case START_MESSAGE:
				mResponseListener.onStart();
				break;
			case FINISH_MESSAGE:
				mResponseListener.onFinish();
				break;
			default:
				break;
			}
		}
	}
}
