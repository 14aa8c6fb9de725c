/*
 * Holds a reply carrying a plan id, a plan version, a file id and a chat id. Each is a string with
 * a plain getter and setter.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

/**
 * 设置 计划摘要反馈
 * 
 */
public class SubmitPlanBaseResponse extends BaseResponse {

	private String planid;// 计划编号
	private String version;// 计划版本
	private String fileid;
	/**
	 * Null until setChat_id is called, like the other fields; no value here is derived from
	 * another.
	 */
	private String  chat_id;
	public String getChat_id() {
		return chat_id;
	}

	public void setChat_id(String chat_id) {
		this.chat_id = chat_id;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	/**
	 * 得到计划编号
	 * 
	 * @return 计划编号
	 */
	public String getPlanid() {
		return planid;
	}

	/**
	 * 设置计划编号
	 * 
	 * @param planid
	 */
	public void setPlanid(String planid) {
		this.planid = planid;
	}

	/**
	 * 得到计划版本
	 * 
	 * @return 计划版本
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * 设置计划版本
	 * 
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
}
