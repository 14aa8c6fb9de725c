/*
 * Sends a finish-going request synchronously to NetConfig.GOING_URL and returns the decrypted
 * reply parsed as a GetPlanListResponse. There is no request setter, so callers fill in the
 * request made by the constructor through getRequest before calling startSync.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.FinishGoingRequest;
import com.acme.timebox.protocol.request.GetPlanListResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class FinishGoingManager {

    private int mStateCode;
    private FinishGoingRequest mRequest;

    public FinishGoingManager(){
        mRequest = new FinishGoingRequest();
    }
    public FinishGoingRequest getRequest() {
        return mRequest;
    }

    public final int getStateCode() {
        return mStateCode;
    }

    public GetPlanListResponse startSync() {
        GetPlanListResponse res = null;
        NetSyncTask task = new NetSyncTask(NetConfig.GOING_URL);
        task.setPostContext(mRequest.toString());
        task.run();
        mStateCode = task.getStateCode();
        if (200 == mStateCode) {
            String recv = task.recvToString();
            recv = ThreeDes.decryptString(recv);
            try {
                res = JSONHelper.parseObject(recv, GetPlanListResponse.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null on a non-200 state code or a JSONException; getStateCode holds the code from this
        // call.
        return res;
    }
}
