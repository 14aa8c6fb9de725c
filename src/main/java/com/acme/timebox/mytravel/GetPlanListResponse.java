/*
 * Holds a plan-list reply of DataPlan entries, together with a total count, a choice value and a
 * version string, all kept as text on top of the BaseResponse fields. Only totalcount has a
 * default. The other fields stay null until their setters are called.
 */
package com.acme.timebox.mytravel;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataPlan;

import java.util.ArrayList;

/**
 * 获取方案列表返回
 */
public class GetPlanListResponse extends BaseResponse
{
    public String getTotalcount() {
        return totalcount;
    }

    public void setTotalcount(String totalcount) {
        this.totalcount = totalcount;
    }

    /**
     * Starts as "0", so a reply that never sets a count reads as zero instead of null.
     */
    private String totalcount = "0";

    public String getChoice() {
        return choice;
    }

    public void setChoice(String choice) {
        this.choice = choice;
    }

    private String choice;


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    private String version;


    public ArrayList<DataPlan> getPlans() {
        return plans;
    }

    public void setPlans(ArrayList<DataPlan> plans) {
        this.plans = plans;
    }

    /**
     * Null until setPlans is called.
     */
    private ArrayList<DataPlan> plans;

}
