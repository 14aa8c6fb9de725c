/*
 * Submits a plan order to NetConfig.URL in the background from a lazily created singleton with a
 * private constructor. start posts the current request's toString form through a NetAsyncTask. On
 * state 200 it decrypts the reply with ThreeDes and parses it into a plain BaseResponse rather
 * than an order-specific type. The listener receives the state code and that response, which is
 * null when the code is not 200 or the body fails to parse.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.request.SubmitPlanOrderRequest;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class SubmitPlanOrderManager {

    private SubmitPlanOrderRequest mRequest = new SubmitPlanOrderRequest();

    private static SubmitPlanOrderManager instance;

    private OnSubmitPlanOrderManagerListener mListener;

    public void setListener(OnSubmitPlanOrderManagerListener listener) {
        mListener = listener;
    }

    private SubmitPlanOrderManager() {
    }

    /**
     * Returns one shared object to every caller, so setListener here replaces any listener an
     * earlier caller set.
     */
    public static SubmitPlanOrderManager getInstance() {
        if(instance == null) {
            instance = new SubmitPlanOrderManager();
        }
        return instance;
    }


    public SubmitPlanOrderRequest getRequest() {
        return mRequest;
    }

    public void setRequest(SubmitPlanOrderRequest request) {
        mRequest = request;
    }

    /**
     * The posted body is fixed when start runs. Each call builds its own task, and each result
     * goes to whichever listener is set when it arrives.
     */
    public void start() {

        NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
        task.setPostContext(mRequest.toString());
        task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
            @Override
            public void onNetResult(int stateCode, Object... data) {
                BaseResponse res = null;
                if (stateCode == 200) {
                    // data[0] is the finished task, from which the encrypted body is read.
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
                    // Only the response is passed, as data[0]; it is null on failure.
                    mListener.onUpdate(stateCode, res);
                }
            }

        });
        task.execute();

    }

    public interface OnSubmitPlanOrderManagerListener {
        void onUpdate(int stateCode, Object... data);
    }

}
