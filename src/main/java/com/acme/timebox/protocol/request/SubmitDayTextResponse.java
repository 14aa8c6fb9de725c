package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

/**
 * 旅后评价反馈
 * 
 */
public class SubmitDayTextResponse extends BaseResponse {

	/** 构造函数 */
	public SubmitDayTextResponse() {

	}
}
