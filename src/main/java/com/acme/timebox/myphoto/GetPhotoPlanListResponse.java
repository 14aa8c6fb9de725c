/*
 * Carries a list of PersonalPlan entries and a new-message count string for the photo plan list;
 * Jsontool fills only the plan list.
 */
package com.acme.timebox.myphoto;

import com.acme.timebox.mytravel.PersonalPlan;
import com.acme.timebox.protocol.BaseResponse;

import java.util.List;

public class GetPhotoPlanListResponse extends BaseResponse {
    private List<PersonalPlan> goings;
    private String newmessage_sum;
    private List<PersonalPlan> plans;
	public String getNewmessage_sum() {
		return newmessage_sum;
	}
	public void setNewmessage_sum(String newmessage_sum) {
		this.newmessage_sum = newmessage_sum;
	}
	public List<PersonalPlan> getPlans() {
		return plans;
	}
	public void setPlans(List<PersonalPlan> plans) {
		this.plans = plans;
	}

}
