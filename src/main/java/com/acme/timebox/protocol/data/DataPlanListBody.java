/*
 * Response body for the plan list: a new-message indicator plus the list of plans, both set and
 * read directly.
 */
package com.acme.timebox.protocol.data;

import com.acme.timebox.protocol.BaseResponse;

import java.util.ArrayList;

/** 计划列表响应体 */
public class DataPlanListBody extends BaseResponse {
	
	/** 是否有新消息 */
	private int newmessage;

	/** 计划列表 */
	private ArrayList<DataPlanList> plans;

	public int getNewmessage() {
		return newmessage;
	}

	public void setNewmessage(int newmessage) {
		this.newmessage = newmessage;
	}

	public ArrayList<DataPlanList> getPlans() {
		return plans;
	}

	public void setPlans(ArrayList<DataPlanList> plans) {
		this.plans = plans;
	}

}
