/*
 * Fetches message-center content for a request and reports the parsed reply, together with that
 * request, to a listener. getInstance lazily builds one shared instance. The public constructor
 * also lets callers build independent instances, each with its own fresh request and listener.
 * start posts the request text to NetConfig.APP_URL. On code 200 it decrypts the reply with
 * ThreeDes.decryptString and parses it into a GetMsgInMsgCenterResponse.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.GetMsgInMsgCenterRequest;
import com.acme.timebox.protocol.request.GetMsgInMsgCenterResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class GetMsgInMsgCenterManager {
	
	public interface OnGetMsgInMsgCenterListener{
		/**
		 * params carries the response (or null), followed by the manager's current request.
		 */
		void onUpdate(int stateCode, Object...params);
	}
	
	private OnGetMsgInMsgCenterListener mListener;
	
	public void setListener(OnGetMsgInMsgCenterListener listener) {
		this.mListener = listener;
	}
	
	private GetMsgInMsgCenterRequest mRequest;
	
	private static GetMsgInMsgCenterManager instance = null;
	
	public GetMsgInMsgCenterManager() {
		mRequest = new GetMsgInMsgCenterRequest();
	}

	public GetMsgInMsgCenterRequest getRequest() {
		return mRequest;
	}

	public void setRequest(GetMsgInMsgCenterRequest request) {
		this.mRequest = request;
	}

	public static GetMsgInMsgCenterManager getInstance(){
		if(null == instance){
			instance = new GetMsgInMsgCenterManager();
		}		
		return instance;
	}
	
	public void start(){

		NetAsyncTask task = new NetAsyncTask(NetConfig.APP_URL);
		task.setPostContext(mRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener(){

			@Override
			public void onNetResult(int stateCode, Object... params) {
				GetMsgInMsgCenterResponse res = null;
				if(200 == stateCode){
					NetAsyncTask task = (NetAsyncTask)params[0];
					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					
					try {
						res = JSONHelper.parseObject(recv, GetMsgInMsgCenterResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(null != mListener){
					// mRequest is read when the result arrives. If setRequest runs between start
					// and this callback, the listener gets the newer request, not the one that was
					// posted.
					mListener.onUpdate(stateCode, res, mRequest);
				}
			}
			
		});
		task.execute();

	}

}
