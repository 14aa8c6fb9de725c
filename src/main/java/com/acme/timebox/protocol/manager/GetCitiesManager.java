/*
 * Fetches a city list from NetConfig.URL in the background and hands the parsed
 * DataCityListResponse, together with the request, to a listener. One shared instance keeps the
 * request and an optional selected city. Before sending, start copies that city's id into the
 * request's pid, so a query for a chosen city is made by selecting it and calling start again.
 * reset clears the selection and sets the request back up with the getcitys action.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.data.DataCity;
import com.acme.timebox.protocol.request.DataCityListResponse;
import com.acme.timebox.protocol.request.GetCityRequest;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class GetCitiesManager {
    private OnCityManagerListener mListener;

    private GetCityRequest mGetCityRequest;
    private DataCity mSelectedDataCity;

    private GetCitiesManager() {
        mGetCityRequest = new GetCityRequest();
    }
    
    /**
     * Public, so other code can read or replace it directly; getInstance creates an instance only
     * while it is null.
     */
    public static GetCitiesManager instance = null;

    public static GetCitiesManager getInstance() {
        if (instance == null) {
            instance = new GetCitiesManager();
        }
        return instance;
    }
    public void reset() {
        mSelectedDataCity = null;
        mGetCityRequest.reset();
        // Set after the request's own reset, so the request always carries the getcitys action
        // once reset returns.
        mGetCityRequest.setAction("getcitys");
    }
    public void setSelectedDataCityBody(DataCity dc) {
        mSelectedDataCity = dc;
    }
    public void setListener(OnCityManagerListener listener) {
        mListener = listener;
    }
    public GetCityRequest getGetCityRequest() {
        return mGetCityRequest;
    }
    public void start() {
        NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
        // Restrict the query to children of the selected city, if any
        if (mSelectedDataCity != null) {
            // With no city selected the pid is left as it is, so a pid written by an earlier start
            // stays in the request. Passing null to setSelectedDataCityBody alone does not clear
            // it.
            mGetCityRequest.setPid(mSelectedDataCity.getCityid());
        }
        task.setPostContext(mGetCityRequest.toString());
        task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
            
            @Override
            public void onNetResult(int stateCode, Object... data) {
                DataCityListResponse res = null;
                if (stateCode == 200){
                    NetAsyncTask task = (NetAsyncTask) data[0];
                    String recv = task.recvToString();
                    recv = ThreeDes.decryptString(recv);
                    try {
                        res = JSONHelper.parseObject(recv, DataCityListResponse.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (mListener != null) {
                    // Passes the state code, the response or null, and the request object itself,
                    // which now carries any pid set above.
                    mListener.onUpdate(stateCode, res, mGetCityRequest);
                }
            }
        });
        task.execute();
    }
   
    public interface OnCityManagerListener {
        void onUpdate(int stateCode, Object... data);
    }
}
