/*
 * Deletes a message from the message center by posting the request to NetConfig.APP_URL on a
 * NetAsyncTask, then decrypts the reply and parses it as a DeleteMsgInMsgCenterResponse. Each
 * manager is a plain object with its own request, listener and last state code. Callers set up the
 * request, register a listener and call start. The listener receives the state code, the response
 * or null, and the request.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.DeleteMsgInMsgCenterRequest;
import com.acme.timebox.protocol.request.DeleteMsgInMsgCenterResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class DeleteMsgInMsgCenterManager {
    private OnDeleteMsgInMsgCenterListener mListener;

    private DeleteMsgInMsgCenterRequest mRequest;
    /**
     * Set from inside the async callback, so it stays zero until the first result arrives. After
     * that it reflects the latest finished call.
     */
    private int mStateCode;

    public DeleteMsgInMsgCenterManager(){
        mRequest = new DeleteMsgInMsgCenterRequest();
    }

    public DeleteMsgInMsgCenterRequest getRequest() {
        return mRequest;
    }

    public void setRequest(DeleteMsgInMsgCenterRequest request) {
        this.mRequest = request;
    }

    public final int getStateCode() {
        return mStateCode;
    }

    public void start() {
        NetAsyncTask task = new NetAsyncTask(NetConfig.APP_URL);
        // Serialized when start runs, so edits to mRequest afterwards only affect the next start.
        task.setPostContext(mRequest.toString());
        task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
            @Override
            public void onNetResult(int stateCode, Object... data) {
                mStateCode = stateCode;
                DeleteMsgInMsgCenterResponse res = null;
                if (stateCode == 200){
                    NetAsyncTask task = (NetAsyncTask) data[0];
                    String recv = task.recvToString();
                    recv = ThreeDes.decryptString(recv);
                    try {
                        res = JSONHelper.parseObject(recv, DeleteMsgInMsgCenterResponse.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                if (mListener != null) {
                    // mRequest is read when the result arrives. If setRequest was called in
                    // between, the listener gets the manager's current request rather than the one
                    // that was sent.
                    mListener.onUpdate(stateCode, (res == null) ? null : res, mRequest);
                }
            }
        });
        task.execute();
    }

    public OnDeleteMsgInMsgCenterListener getListener() {
        return mListener;
    }

    public void setListener(OnDeleteMsgInMsgCenterListener listener) {
        this.mListener = listener;
    }

    public interface OnDeleteMsgInMsgCenterListener {
        void onUpdate(int stateCode, Object... data);
    }
}
