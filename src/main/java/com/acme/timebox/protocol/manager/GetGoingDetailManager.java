/*
 * Fetches a plan's detail from NetConfig.GOING_URL and parses the decrypted reply directly into a
 * DataPlanDetail, either synchronously through startSync or in the background through start. The
 * async path keeps its task in mTask so stop can cancel it, while startSync uses its own local
 * task that stop cannot reach. A non-200 state code or a JSONException gives a null result, and
 * getInstance shares one lazily created object.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.data.DataPlanDetail;
import com.acme.timebox.protocol.request.GetGoingDetailRequest;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class GetGoingDetailManager {

    private OnGetGoingDetailManagerListener mListener;

    private GetGoingDetailRequest mRequest;
    /**
     * Set only by startSync; async results go to the listener and leave this unchanged.
     */
    private int mStateCode;
    /**
     * Holds only the most recent async task. Calling start again replaces it, so an earlier task
     * still running can no longer be cancelled through stop.
     */
    private NetAsyncTask mTask;

    public void setListener(OnGetGoingDetailManagerListener listener) {
        mListener = listener;
    }

    public GetGoingDetailManager() {
        mRequest = new GetGoingDetailRequest();
    }

    private static GetGoingDetailManager instance = null;

    public static GetGoingDetailManager getInstance() {
        if (instance == null) {
            instance = new GetGoingDetailManager();
        }
        return instance;
    }

    public interface OnGetGoingDetailManagerListener {
        void onUpdate(int stateCode, Object... data);
    }

    public GetGoingDetailRequest getRequest() {
        return mRequest;
    }

    public void setRequest(GetGoingDetailRequest request) {
        this.mRequest = request;
    }

    public final int getStateCode() {
        return mStateCode;
    }

    public DataPlanDetail startSync() {
        DataPlanDetail res = null;
        NetSyncTask task = new NetSyncTask(NetConfig.GOING_URL);
        task.setPostContext(mRequest.toString());
        task.run();
        mStateCode = task.getStateCode();
        if (200 == mStateCode) {
            String recv = task.recvToString();
            recv = ThreeDes.decryptString(recv);
            try {
                res = JSONHelper.parseObject(recv, DataPlanDetail.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public void start() {
        mTask = new NetAsyncTask(NetConfig.GOING_URL);
        mTask.setPostContext(mRequest.toString());
        mTask.setListener(new NetAsyncTask.NetAsyncTaskListener() {

            @Override
            public void onNetResult(int stateCode, Object... data) {
                DataPlanDetail res = null;
                if (stateCode == 200) {

                    NetAsyncTask task = (NetAsyncTask) data[0];
                    String recv = task.recvToString();
                    recv = ThreeDes.decryptString(recv);
                    try {
                        res = JSONHelper.parseObject(recv, DataPlanDetail.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (mListener != null) {
                    // The listener receives the state code, the DataPlanDetail or null, and
                    // mRequest read when the result arrives.
                    mListener.onUpdate(stateCode, (res == null) ? null : res, mRequest);
                }
            }
        });
        mTask.execute();
    }

    public void stop() {
        // Does nothing if start has never been called; otherwise only the task from the latest
        // start is cancelled.
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

}
