/*
 * Fetches GPS information from NetConfig.GOING_URL with a GetGPSInfoRequest, either blocking
 * through startSync, which returns the parsed GetGPSInfoResponse, or in the background through
 * start, which reports to a listener. Both paths decrypt the reply with ThreeDes.decryptString and
 * parse it as JSON, and both give null on a non-200 state code or a JSONException. getInstance
 * shares one lazily created object, and the public constructor allows separate ones.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.GetGPSInfoRequest;
import com.acme.timebox.protocol.request.GetGPSInfoResponse;
import com.acme.timebox.utils.JSONHelper;
import com.umeng.socialize.utils.Log;

import org.json.JSONException;

public class GetGPSInfoManager {
    private GetGPSInfoManagerListener mListener;

    private GetGPSInfoRequest mRequest;
    /**
     * Only startSync writes this; results from start never reach it, so async callers should use
     * the code passed to the listener.
     */
    private int mStateCode;

    public void setListener(GetGPSInfoManagerListener listener) {
        mListener = listener;
    }

    public GetGPSInfoManager(){mRequest = new GetGPSInfoRequest();}

    private static GetGPSInfoManager instance;

    public static GetGPSInfoManager getInstance() {
        if (instance == null) {
            instance = new GetGPSInfoManager();
        }
        return instance;
    }

    public interface GetGPSInfoManagerListener {
        void onUpdate(int stateCode, Object... data);
    }

    public GetGPSInfoRequest getRequest() {return mRequest;}

    public void setRequest(GetGPSInfoRequest request) {this.mRequest = request;}

    public final int getStateCode() {
        return mStateCode;
    }

    public GetGPSInfoResponse startSync() {
        GetGPSInfoResponse res = null;
        NetSyncTask task = new NetSyncTask(NetConfig.GOING_URL);
        // The body is built from the request at this point, so later edits to mRequest only apply
        // to the next call.
        task.setPostContext(mRequest.toString());
        Log.e("json","request:"+mRequest.toString());
        task.run();
        mStateCode = task.getStateCode();
        Log.e("asd", "mStateCode=:"+mStateCode);

        if (200 == mStateCode) {
            String recv = task.recvToString();
            if(recv==null){
                Log.e("asd", "ssssssssssssssssssss:"+recv);
            }
            // Decryption happens before parsing on both paths. Only a JSONException from parsing
            // is caught, and the response stays null in that case.
            recv = ThreeDes.decryptString(recv);
            Log.e("asd", "recv:"+recv);


            try {
                res = JSONHelper.parseObject(recv, GetGPSInfoResponse.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public void start() {
        NetAsyncTask task = new NetAsyncTask(NetConfig.GOING_URL);
        task.setPostContext(mRequest.toString());
        task.setListener(new NetAsyncTask.NetAsyncTaskListener() {

            @Override
            public void onNetResult(int stateCode, Object... data) {
                GetGPSInfoResponse res = null;
                if(stateCode == 200){

                    NetAsyncTask task = (NetAsyncTask) data[0];
                    String recv = task.recvToString();
                    recv = ThreeDes.decryptString(recv);
                    try {
                        res = JSONHelper.parseObject(recv, GetGPSInfoResponse.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (mListener != null) {
                    // The listener gets the state code, the response or null, and mRequest as it
                    // is when the result arrives.
                    mListener.onUpdate(stateCode, (res==null) ? null : res, mRequest);
                }
            }
        });
        task.execute();
    }
}
