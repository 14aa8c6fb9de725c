/*
 * Outcome of one HTTP request: either content with a status code, or the exception that ended it.
 */
package com.acme.timebox.net.http;

/**
 * http请求结果: 返回内容和状态码, 或请求时发生的异常
 */
public class HttpResponse {
	private String result;
	private int responseCode;
	private Exception exception;

	public HttpResponse(String result, int responseCode) {
		this.result = result;
		this.responseCode = responseCode;
	}

	/**
	 * With this constructor, result stays null and responseCode stays 0.
	 */
	public HttpResponse(Exception exception) {
		this.exception = exception;
	}

	public String getResult() {
		return result;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * Lets an exception be attached to a response built with content, so both can be present.
	 */
	public void setException(Exception exception) {
		this.exception = exception;
	}
}
