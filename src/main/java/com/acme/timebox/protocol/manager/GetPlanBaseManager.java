/*
 * Loads a plan's base data against NetConfig.URL, either blocking via startSync or through start
 * with a listener callback. Each path posts the request's toString. On a 200 reply it runs the
 * text through ThreeDes.decryptString and JSONHelper into a GetPlanBaseResponse. getInstance
 * returns a lazily created shared instance, while the public constructor allows separate instances
 * with their own request and listener.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.GetPlanBaseRequest;
import com.acme.timebox.protocol.request.GetPlanBaseResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class GetPlanBaseManager {
	
	public interface OnGetPlanBaseManagerListener{
		void onUpdate(int stateCode, Object...params);
	}
	
	private OnGetPlanBaseManagerListener mListener;
	
	public void setListener(OnGetPlanBaseManagerListener listener) {
		this.mListener = listener;
	}
	
	private GetPlanBaseRequest mRequest;
	
	private static GetPlanBaseManager instance = null;
	
	/**
	 * Written only by startSync, from the finished task; start does not update it.
	 */
	private int mStateCode;
	
	public GetPlanBaseManager() {
		mRequest = new GetPlanBaseRequest();
	}

	public GetPlanBaseRequest getRequest() {
		return mRequest;
	}

	public void setRequest(GetPlanBaseRequest request) {
		this.mRequest = request;
	}
	
	public static GetPlanBaseManager getInstance(){
		if(null == instance){
			instance = new GetPlanBaseManager();
		}
		return instance;
	}
	
	public final int getStateCode() {
		return mStateCode;
	}
	
	/**
	 * Reads the task's code and reply straight after run returns. Yields null for any non-200
	 * code. It also yields null for a 200 reply that throws JSONException, and in that case
	 * getStateCode still returns 200.
	 */
	public GetPlanBaseResponse startSync(){
		GetPlanBaseResponse res = null;
		NetSyncTask task = new NetSyncTask(NetConfig.URL);
		task.setPostContext(mRequest.toString());
        task.run();
        mStateCode = task.getStateCode();
        if(200 == mStateCode){
        	String recv = task.recvToString();
         	recv = ThreeDes.decryptString(recv);
         	try {
				res = JSONHelper.parseObject(recv, GetPlanBaseResponse.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
		return res;
	}

	
	public void start(){

		NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
		task.setPostContext(mRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener(){

			@Override
			public void onNetResult(int stateCode, Object... params) {
				GetPlanBaseResponse res = null;
				// Non-200 results reach the listener with res null and the original code.
				if(200 == stateCode){
					NetAsyncTask task = (NetAsyncTask)params[0];
					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					try {
						res = JSONHelper.parseObject(recv, GetPlanBaseResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(null != mListener){
					// Passes the request held now. This may differ from the one posted if
					// setRequest ran in between.
					mListener.onUpdate(stateCode, res, mRequest);
				}
			}
			
		});
		task.execute();

	}
}
