/*
 * Carries one parsed "my trips" reply: the PersonalPlan list that Jsontool.getPersonalPlan builds
 * and a new-message count string, on top of the fields from BaseResponse.
 */
package com.acme.timebox.mytravel;

import com.acme.timebox.protocol.BaseResponse;

import java.util.List;

/**
 * 获取我的旅行列表响应
 */
public class GetPersonalPlanResponse extends BaseResponse
{
    public String getNewmessage_sum() {
        return newmessage_sum;
    }


    public void setNewmessage_sum(String newmessage_sum) {
        this.newmessage_sum = newmessage_sum;
    }

    private String newmessage_sum;

    public List<PersonalPlan> getPlans() {
        return plans;
    }

    public void setPlans(List<PersonalPlan> plans) {
        this.plans = plans;
    }

    /**
     * Never null once Jsontool has built the response. PersonalGirdFragment passes it to its grid
     * adapter.
     */
    private List<PersonalPlan> plans;

    private List<PersonalPlan> goings;


}
