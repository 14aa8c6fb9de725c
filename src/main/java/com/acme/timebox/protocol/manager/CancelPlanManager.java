/*
 * Sends a cancel-plan request to NetConfig.URL synchronously and returns the decrypted reply
 * parsed as a BaseResponse. startSync calls the NetSyncTask's run directly, then stores its state
 * code for getStateCode.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.request.CancelPlanRequest;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class CancelPlanManager {

    /**
     * Zero until startSync has run once. After that it holds the state code of the latest call.
     */
    private int mStateCode;
    private CancelPlanRequest mRequest;
    public CancelPlanManager() {
        mRequest = new CancelPlanRequest();
    }

    public CancelPlanRequest getRequest() {
        return mRequest;
    }

    public void setRequest(CancelPlanRequest request) {
        this.mRequest = request;
    }

    public final int getStateCode() {
        return mStateCode;
    }

    public BaseResponse startSync() {
        BaseResponse res = null;
        NetSyncTask task = new NetSyncTask(NetConfig.URL);
        task.setPostContext(mRequest.toString());
        task.run();
        mStateCode = task.getStateCode();
        if (200 == mStateCode) {
            String recv = task.recvToString();
            recv = ThreeDes.decryptString(recv);
            try {
                res = JSONHelper.parseObject(recv, BaseResponse.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null when the state code is not 200 or the body fails to parse. A 200 from getStateCode
        // together with a null result means parsing failed.
        return res;
    }
}
