/*
 * Sends an add-day request to NetConfig.URL in the background and hands the parsed AddDayResponse
 * to a listener. One lazily created instance holds the request and the listener, so callers fill
 * in the request through getRequest or setRequest, register a listener, then call start. The reply
 * is passed through ThreeDes.decryptString and parsed as JSON. On a non-200 state code or a
 * JSONException the response is null, and the listener is still given the state code.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.AddDayRequest;
import com.acme.timebox.protocol.request.AddDayResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class AddDayManager {
    /**
     * Read when the result arrives, not when start is called, so a listener replaced or set to
     * null in between changes who is told.
     */
    private OnAddDayManagerListener mListener;

    private AddDayRequest mRequest;
    public void setListener(OnAddDayManagerListener listener) {
        mListener = listener;
    }

    private AddDayManager(){
        mRequest = new AddDayRequest();
    }

    /**
     * Created on the first getInstance call, and the constructor is private, so every caller
     * shares this object's request and listener.
     */
    private static AddDayManager instance = null;
    public static AddDayManager getInstance(){
        if (instance == null) {
            instance = new AddDayManager();
        }
        return instance;
    }

    public interface OnAddDayManagerListener {
        void onUpdate(int stateCode, Object... data);
    }

    public AddDayRequest getRequest() {
        return mRequest;
    }

    public void setRequest(AddDayRequest request) {
        this.mRequest = request;
    }

    public void start() {
        NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
        // The request becomes the post body here, so changes made to mRequest after start only
        // affect the next call.
        task.setPostContext(mRequest.toString());
        task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
            @Override
            public void onNetResult(int stateCode, Object... data) {
                AddDayResponse res = null;
                if (stateCode == 200){
                    NetAsyncTask task = (NetAsyncTask) data[0];
                    String recv = task.recvToString();
                    recv = ThreeDes.decryptString(recv);
                    try {
                        res = JSONHelper.parseObject(recv, AddDayResponse.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (mListener != null) {
                    // Only the state code and the response are passed, and the response may be
                    // null, so callers must check both.
                    mListener.onUpdate(stateCode, (res==null) ? null : res);
                }
            }
        });
        task.execute();
    }
}
