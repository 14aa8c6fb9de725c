/*
 * Submits invited-friend data to NetConfig.URL in the background through a NetAsyncTask. The
 * request belongs to a lazily created singleton whose constructor is private. The request's
 * toString form is posted, and a 200 reply is decrypted with ThreeDes and parsed into a
 * SubmitInvitedfriendResponse. The listener set with setmListener gets the state code and that
 * response, which is null when the code is not 200 or parsing fails.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.SubmitInvitedfriendRequest;
import com.acme.timebox.protocol.request.SubmitInvitedfriendResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class SubmitInvitedFriendManager {
    private SubmitInvitedfriendRequest request = new SubmitInvitedfriendRequest();

    private static SubmitInvitedFriendManager manager;

    /**
     * The private constructor leaves this as the only way to get the manager. Every caller after
     * the first shares one object, along with its request and listener.
     */
    public static SubmitInvitedFriendManager getInstance() {
        if(manager == null) {
            manager = new SubmitInvitedFriendManager();
        }
        return manager;
    }

    private SubmitInvitedFriendManager() {
    }

    public SubmitInvitedfriendRequest getRequest() {
        return request;
    }

    public void setRequest(SubmitInvitedfriendRequest request) {
        this.request = request;
    }

    private OnSubmitInvitedFriendManagerListener mListener;

    public OnSubmitInvitedFriendManagerListener getmListener() {
        return mListener;
    }

    public void setmListener(OnSubmitInvitedFriendManagerListener mListener) {
        this.mListener = mListener;
    }

    /**
     * The body comes from request.toString() at call time, so fill the request first. Changes made
     * after start returns are not sent.
     */
    public void start() {

        NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
        task.setPostContext(request.toString());
        task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
            @Override
            public void onNetResult(int stateCode, Object... data) {
                SubmitInvitedfriendResponse res = null;
                if (stateCode == 200) {
                    // On success data[0] is the task itself, and the encrypted reply is read from
                    // it.
                    NetAsyncTask task = (NetAsyncTask) data[0];

                    String recv = task.recvToString();
                    recv = ThreeDes.decryptString(recv);


                    try {
                        res = JSONHelper.parseObject(recv,SubmitInvitedfriendResponse.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(mListener != null) {
                    // Only the response is passed, as data[0]. The request is not handed back
                    // here.
                    mListener.onUpdate(stateCode, res);
                }
            }

        });
        task.execute();

    }

    public interface OnSubmitInvitedFriendManagerListener {
        void onUpdate(int stateCode, Object... data);
    }

}
