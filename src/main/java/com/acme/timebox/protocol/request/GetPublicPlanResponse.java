/*
 * Holds a public plan reply: a plan list, a second list of DataPublic entries for interests, and
 * the user's new message total as a string. Each value is passed through unchanged by its getter
 * and setter.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataPublic;

import java.util.List;

public class GetPublicPlanResponse extends BaseResponse {
	private List<DataPublic> plans;// 日程列表
	private List<DataPublic> goings;// 兴趣列表

	/**
	 * Kept as text; a caller needing a number must parse it and handle null when the reply did not
	 * set it.
	 */
	private String newmessage_sum;// 当前用户消息总数

	public String getNewmessage_sum() {
		return newmessage_sum;
	}

	public void setNewmessage_sum(String newmessage_sum) {
		this.newmessage_sum = newmessage_sum;
	}

	public List<DataPublic> getPlans() {
		return plans;
	}

	public void setPlans(List<DataPublic> plans) {
		this.plans = plans;
	}

	public List<DataPublic> getGoings() {
		return goings;
	}

	public void setGoings(List<DataPublic> goings) {
		this.goings = goings;
	}

}
