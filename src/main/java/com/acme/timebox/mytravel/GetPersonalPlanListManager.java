/*
 * Sends the "my trips" list request in the background and passes the parsed reply to one listener.
 * start() posts the request's JSON text to NetConfig.GOING_URL through a NetAsyncTask. On status
 * 200 the reply text is decrypted with ThreeDes and parsed by Jsontool under the "goings" key. The
 * listener gets the status code and the response, which is null on any other status. Set the
 * request fields and the listener before start(), because the callback reads mListener when the
 * reply arrives.
 */
package com.acme.timebox.mytravel;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;

/**
 * 获取我的旅行列表
 */
public class GetPersonalPlanListManager
{
    private static GetPersonalPlanListManager instance;

    public void setListener(OnGetPersonalPlanListListener l) { mListener = l; }
    public GetPersonalPlanListRequest getRequest() { return mRequest; }
    public void setRequest(GetPersonalPlanListRequest r) { mRequest = r; }
    /**
     * Returns a new manager on each call, so each load has its own request and listener.
     */
    public static GetPersonalPlanListManager CreateInstance()
    {
        return new GetPersonalPlanListManager();
    }

    private GetPersonalPlanListManager()
    {
    }

    public void start()
    {
        NetAsyncTask task = new NetAsyncTask(NetConfig.GOING_URL);
        // The request's toString() is the JSON body, built at this moment, so changes to the
        // request after start() are not sent.
        task.setPostContext(mRequest.toString());
        task.setListener(new NetAsyncTask.NetAsyncTaskListener()
        {
            @Override
            public void onNetResult(int stateCode, Object... data)
            {
                // Stays null unless the status is 200, but the listener is still called with the
                // status code.
                GetPersonalPlanResponse res = null;
                if (stateCode == 200)
                {
                    NetAsyncTask task = (NetAsyncTask) data[0];
                    String recv = task.recvToString();
                    // The reply arrives as encrypted text and must be decrypted before it can be
                    // parsed as JSON.
                    recv = ThreeDes.decryptString(recv);

                    try {
                        res = Jsontool.getPersonalPlan("goings", recv);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (mListener != null)
                {
                    // The response goes out as data[0], and callers cast it back to
                    // GetPersonalPlanResponse.
                    mListener.onUpdate(stateCode, res);
                }
            }
        });
        task.execute();
    }

    private OnGetPersonalPlanListListener mListener;
    private GetPersonalPlanListRequest mRequest = new GetPersonalPlanListRequest();

    public interface OnGetPersonalPlanListListener
    {
        public void onUpdate(int stateCode, Object... data);
    }
}
