/*
 * Searches cities asynchronously through one shared instance that keeps a GetCityRequest whose
 * action is "searchcitylist". Callers set the search text, optionally call reset, and then call
 * start. start copies the selected city's id into the request's pid when a city is selected, posts
 * to NetConfig.URL, then decrypts and parses the reply into a DataCityListResponse. The listener
 * receives the state code and only the city list, or null when nothing was parsed.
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

public class SearchCitiesManager {
	private static SearchCitiesManager instance = null;
	private GetCityRequest        mGetCityRequest  = new GetCityRequest();
	private DataCity mSelectedDataCity;
	private OnSearchCitiesManagerListener mListener = null;
	private int mCount;
	/**
	 * Clears the selection and the request, then re-applies the "searchcitylist" action so later
	 * searches keep the action the constructor set.
	 */
	public void reset() {
		mSelectedDataCity = null;
		mGetCityRequest.reset();
		mGetCityRequest.setAction("searchcitylist");
	}

	public interface OnSearchCitiesManagerListener {
		void onUpdate(int stateCode, Object... objs);
	}

	public void setListener(OnSearchCitiesManagerListener listener) {
		mListener = listener;
	}
	
	private SearchCitiesManager() {
		mGetCityRequest.setAction("searchcitylist");
	}

	public static SearchCitiesManager getInstance() {
		if (instance == null) {
			instance = new SearchCitiesManager();
		}
		return instance;
	}
	
	public GetCityRequest getGetCityRequest() {
		return mGetCityRequest;
	}
		
	public void setSearchText (String value) {
		mGetCityRequest.setSearchText(value);
	}
	
	public void start() {
		NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
		// With no selected city, the pid already in the request is left as it is.
		if (mSelectedDataCity != null)
			mGetCityRequest.setPid(mSelectedDataCity.getCityid());
		task.setPostContext(mGetCityRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
			public void onNetResult(int stateCode, Object... objs) {
				DataCityListResponse dcb = null;
				String recv = null;
				if (stateCode == 200) {
					NetAsyncTask task = (NetAsyncTask) objs[0];
					recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					try {
						dcb = JSONHelper.parseObject(recv, DataCityListResponse.class);
						// Keeps the reply's total count alongside the list handed to the listener.
						mCount = dcb.getTotalcount();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (mListener != null) {
					// The listener gets dcb.getCities(), not the response object, so any other
					// fields of the reply are not passed on.
					mListener.onUpdate(stateCode, dcb == null ? null : dcb.getCities());
				}
			}
		});
		task.execute();		
	}
}
