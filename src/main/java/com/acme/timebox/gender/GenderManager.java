/*
 * Sends the gender submission held in a GenderRequest to NetConfig.APP_URL in the background and
 * hands the parsed result to a listener. Instances come from CreateInstance, which creates a fresh
 * request. Fill the request through getRequest or setRequest and set the listener before calling
 * start, because start serialises the request at the moment it is called.
 */
package com.acme.timebox.gender;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;

public class GenderManager {

    private GenderRequest mRequest;
    private OnGenderListener mListener;

    public void setListener(OnGenderListener listener) {
        this.mListener = listener;
    }

    public GenderRequest getRequest() {
        return mRequest;
    }

    public void setRequest(GenderRequest request) {
        this.mRequest = request;
    }

    private GenderManager() {
        mRequest = new GenderRequest();
    }

    public static GenderManager CreateInstance() {
        return new GenderManager();
    }

    public void start() {

        NetAsyncTask task = new NetAsyncTask(
                NetConfig.APP_URL);
        task.setPostContext(mRequest.toString());
        task.setListener(new NetAsyncTask.NetAsyncTaskListener() {

            @Override
            public void onNetResult(int stateCode, Object... data) {
                // gender stays null when the status is not 200 or parsing throws. The listener is
                // called in every case, so it must check both the state code and whether the
                // result is null.
                Gender gender = null;
                if (stateCode == 200) {
                    NetAsyncTask task = (NetAsyncTask) (data[0]);
                    String recv = task.recvToString();
                    recv = ThreeDes.decryptString(recv);
                    try {
                        gender = JsonG.GetGender(recv);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (mListener != null)
                    mListener.onUpdate(stateCode, gender);
            }
        });
        task.execute();

    }

    public interface OnGenderListener {
        public void onUpdate(int stateCode, Object... Objects);
    }
}
