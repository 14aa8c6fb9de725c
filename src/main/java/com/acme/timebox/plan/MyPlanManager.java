/*
 * Keeps one shared PlanManager and a modify flag for the whole process. getInstance creates the
 * holder on its first call. The PlanManager stays null until setPlanManager runs, and the flag
 * starts false.
 */
package com.acme.timebox.plan;

/**
 * 临时保存planManager，保证所有涉及plan的操作都使用一份planManager
 *
 */
public class MyPlanManager {
    private static MyPlanManager instance;

    private PlanManager mPlanManager;

    private boolean mModifyFlag;

    public boolean isModifyFlag() {
        return mModifyFlag;
    }

    public void setModifyFlag(boolean modifyFlag) {
        mModifyFlag = modifyFlag;
    }

    private MyPlanManager() {
    }

    public static MyPlanManager getInstance() {
        if (instance==null) {
            instance=new MyPlanManager();
        }
        return instance;
    }

    public PlanManager getPlanManager() {
        return mPlanManager;
    }

    public void setPlanManager(PlanManager planManager) {
        mPlanManager = planManager;
    }

}
