/*
 * Loads a plan's detail as a DataPlanDetail, either blocking through startSync or asynchronously
 * through start; both post to NetConfig.URL. A 200 reply is decrypted with ThreeDes.decryptString
 * and parsed by JSONHelper straight into the data class, with no separate response wrapper. The
 * request, listener and last state code sit on a lazily created shared instance. No constructor is
 * declared, so the default public one can still make separate instances.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.data.DataPlanDetail;
import com.acme.timebox.protocol.request.GetPlanDetailRequest;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class GetPlanDetailManager {
	
	public interface OnGetPlanDetailManagerListener{
		void onUpdate(int stateCode, Object...params);
	}
	
	private OnGetPlanDetailManagerListener mListener;
	
	public void setListener(OnGetPlanDetailManagerListener listener) {
		this.mListener = listener;
	}
	
	private GetPlanDetailRequest mRequest = new GetPlanDetailRequest();
	
	private static GetPlanDetailManager instance = null;
	
	/**
	 * Holds the code from the most recent startSync only.
	 */
	private int mStateCode;

	public GetPlanDetailRequest getRequest() {
		return mRequest;
	}

	public void setRequest(GetPlanDetailRequest request) {
		this.mRequest = request;
	}
	
	public static GetPlanDetailManager getInstance(){
		if(null == instance){
			instance = new GetPlanDetailManager();
		}
		return instance;
	}
	
	public final int getStateCode() {
		return mStateCode;
	}
	
	/**
	 * Null means either a non-200 code or a parse failure. getStateCode separates the two, because
	 * a parse failure leaves it at 200.
	 */
	public DataPlanDetail startSync(){
		DataPlanDetail res = null;
		NetSyncTask task = new NetSyncTask(NetConfig.URL);
		task.setPostContext(mRequest.toString());
        task.run();
        mStateCode = task.getStateCode();
        if(200 == mStateCode){
        	String recv = task.recvToString();
         	recv = ThreeDes.decryptString(recv);
         	try {
				res = JSONHelper.parseObject(recv, DataPlanDetail.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
		return res;
	}

	
	public void start(){

		NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
		// toString is taken once here, so changes to the request afterwards are not sent.
		task.setPostContext(mRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener(){

			@Override
			public void onNetResult(int stateCode, Object... params) {
				DataPlanDetail res = null;
				if(200 == stateCode){
					NetAsyncTask task = (NetAsyncTask)params[0];
					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					try {
						res = JSONHelper.parseObject(recv, DataPlanDetail.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(null != mListener){
					// The listener receives the code, the detail or null, and mRequest as read at
					// callback time.
					mListener.onUpdate(stateCode, res, mRequest);
				}
			}
			
		});
		task.execute();

	}
}
