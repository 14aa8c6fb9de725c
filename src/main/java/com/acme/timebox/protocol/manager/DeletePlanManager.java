/*
 * Deletes a plan by posting the request to NetConfig.URL, either blocking through startSync, which
 * returns the parsed BaseResponse, or in the background through start, which reports it to a
 * listener. Both paths decrypt the reply with ThreeDes.decryptString and parse it as JSON, and
 * both yield null on a non-200 state code or a JSONException. getInstance shares one lazily
 * created object, but the public constructor also allows copies with their own request and
 * listener.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.request.DeletePlanRequest;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class DeletePlanManager {
    private OnDeletePlanManagerListener mListener;

    private DeletePlanRequest mRequest;
    /**
     * Written only by startSync. start leaves it unchanged, so after an async call it still holds
     * the last synchronous code, or zero.
     */
    private int mStateCode;

    public void setListener(OnDeletePlanManagerListener listener) {
        mListener = listener;
    }


    public DeletePlanManager() {
        mRequest = new DeletePlanRequest();
    }

    private static DeletePlanManager instance = null;

    public static DeletePlanManager getInstance() {
        if (instance == null) {
            instance = new DeletePlanManager();
        }
        return instance;
    }

    public DeletePlanRequest getRequest() {
        return mRequest;
    }

    public void setRequest(DeletePlanRequest request) {
        this.mRequest = request;
    }

    public final int getStateCode() {
        return mStateCode;
    }

    /**
     * Runs the NetSyncTask on the calling thread through run and records its state code. Only then
     * does it read and parse the body.
     */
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
        return res;
    }

    public void start() {
        NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
        task.setPostContext(mRequest.toString());
        task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
            @Override
            public void onNetResult(int stateCode, Object... data) {
                BaseResponse res = null;
                if (stateCode == 200) {
                    NetAsyncTask task = (NetAsyncTask) data[0];
                    String recv = task.recvToString();
                    recv = ThreeDes.decryptString(recv);
                    try {
                        res = JSONHelper.parseObject(recv, BaseResponse.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (mListener != null) {
                    // The listener gets the state code, the BaseResponse or null, and the
                    // manager's request as it stands when the result comes back.
                    mListener.onUpdate(stateCode, (res == null) ? null : res, mRequest);
                }
            }
        });
        task.execute();
    }

    public interface OnDeletePlanManagerListener {
        void onUpdate(int stateCode, Object... data);
    }
}
