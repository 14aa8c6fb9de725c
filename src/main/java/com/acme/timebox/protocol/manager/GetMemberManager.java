/*
 * Sends one member-lookup request and hands the parsed reply to a single registered listener. A
 * lazily created shared instance holds the request and the listener. Every caller of getInstance
 * therefore shares both, and setListener replaces whoever registered before. start posts the
 * request's toString form to NetConfig.URL. When the task reports back with code 200, the reply
 * text goes through ThreeDes.decryptString and then JSONHelper into a GetMemberResponse.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.GetMemberRequest;
import com.acme.timebox.protocol.request.GetMemberResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class GetMemberManager {
	
	public interface OnGetMemberManagerListener{
		/**
		 * Called with the network state code and one extra parameter: the parsed
		 * GetMemberResponse, or null.
		 */
		void onUpdate(int stateCode, Object...params);
	}
	
	private OnGetMemberManagerListener mListener;
	
	public void setListener(OnGetMemberManagerListener listener) {
		mListener = listener;
	}
	
	private GetMemberRequest mRequest = new GetMemberRequest();
	
	private static GetMemberManager instance = null;
	
	private GetMemberManager() {
	}
	
	public static GetMemberManager getInstance(){
		if(null == instance){
			instance = new GetMemberManager();
		}
		return instance;
	}

	public GetMemberRequest getRequest() {
		return mRequest;
	}

	public void setRequest(GetMemberRequest request) {
		this.mRequest = request;
	}
	
	public void start(){

		NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
		// The body is captured as a String here, so edits to the request after start do not change
		// what is sent.
		task.setPostContext(mRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener(){

			@Override
			public void onNetResult(int stateCode, Object... params) {
				GetMemberResponse res = null;
				// Any other code skips parsing. A JSONException also leaves res null, so the
				// listener can receive 200 together with null.
				if(200 == stateCode){
					NetAsyncTask task = (NetAsyncTask)params[0];
					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					try {
						res = JSONHelper.parseObject(recv, GetMemberResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(null != mListener){
					mListener.onUpdate(stateCode, res);
				}
			}
			
		});
		task.execute();

	}
}
