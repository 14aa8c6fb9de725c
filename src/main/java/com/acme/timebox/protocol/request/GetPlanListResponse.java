/*
 * Carries a plan list reply: a total count kept as text, a choice flag, a version string and the
 * list of plans. Getters and setters pass each value through with no checks.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataPlan;

import java.util.ArrayList;

public class GetPlanListResponse extends BaseResponse {
	/**
	 * Starts as "0", so a reply that never sets the count reads as zero rather than null; the
	 * other fields start null.
	 */
	private String totalcount = "0";
	private String choice;// 是否可以关注
	private String version;// 电台版本号
	private ArrayList<DataPlan> plans;// 日程列表

	public String getTotalcount() {
		return totalcount;
	}

	public void setTotalcount(String totalcount) {
		this.totalcount = totalcount;
	}

	public String getChoice() {
		return choice;
	}

	public void setChoice(String choice) {
		this.choice = choice;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public ArrayList<DataPlan> getPlans() {
		return plans;
	}

	public void setPlans(ArrayList<DataPlan> plans) {
		this.plans = plans;
	}

}
