/*
 * Fetches a list of public plans from NetConfig.APP_URL and passes the parsed
 * GetPublicPlanResponse, or null, to the listener. CreateInstance builds a fresh manager on every
 * call, so each caller owns its own request and listener. One caller's setListener or setRequest
 * therefore never replaces another's.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.GetPublicPlanListRequest;
import com.acme.timebox.protocol.request.GetPublicPlanResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class GetPublicPlanListManager {
	
	public interface OnGetPublicPlanListListener{
		void onUpdate(int stateCode, Object...params);
	}
	
	private OnGetPublicPlanListListener mListener;
	
	public void setListener(OnGetPublicPlanListListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Built with the manager. Callers fill it through getRequest, or replace it with setRequest,
	 * before calling start.
	 */
	private GetPublicPlanListRequest mRequest = new GetPublicPlanListRequest();

	public GetPublicPlanListRequest getRequest() {
		return mRequest;
	}

	public void setRequest(GetPublicPlanListRequest request) {
		this.mRequest = request;
	}

	private GetPublicPlanListManager() {
		
	}
	
	// Each call yields a separate manager, unlike the other managers' shared instance.
	public static GetPublicPlanListManager CreateInstance(){
		
		GetPublicPlanListManager instance = new GetPublicPlanListManager(); 
		
		return instance;
	}
	
	public void start(){

		NetAsyncTask task = new NetAsyncTask(NetConfig.APP_URL);
		// The body is fixed as a String here, so later edits to the request do not affect this
		// call.
		task.setPostContext(mRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener(){

			@Override
			public void onNetResult(int stateCode, Object... params) {
				GetPublicPlanResponse res = null;
				if(200 == stateCode){
					NetAsyncTask task = (NetAsyncTask)params[0];
					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					
					try {
						res = JSONHelper.parseObject(recv, GetPublicPlanResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(null != mListener){
					// Only the code and the response are passed; the request is not included.
					mListener.onUpdate(stateCode, res);
				}
			}
			
		});
		task.execute();

	}
}
