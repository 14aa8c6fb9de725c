package com.acme.timebox.protocol;

/**
 * 响应基类: status "0" 为成功, 其它为失败, msg 为提示信息
 */
public class BaseResponse {

	/** 状态 */
	private String status;

	/** 信息 */
	private String msg;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
