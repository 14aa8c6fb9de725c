/*
 * Fetches a note in one of two ways: startSync blocks and returns the parsed GetNoteResponse,
 * while start reports the result to the listener. Both paths post the request text to
 * NetConfig.GOING_URL when the going flag is set, and to NetConfig.URL otherwise. Both decrypt a
 * code-200 reply with ThreeDes.decryptString and parse it with JSONHelper. The going flag, request
 * and listener live on the lazily created shared instance, so one caller's setGoing changes the
 * endpoint for the next call from any caller.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.GetNoteRequest;
import com.acme.timebox.protocol.request.GetNoteResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class GetNoteManager {
	
	public interface OnGetNoteManagerListener{
		void onUpdate(int stateCode, Object...params);
	}
	
	private OnGetNoteManagerListener mListener;
	
	public void setListener(OnGetNoteManagerListener listener) {
		mListener = listener;
	}
	
	private GetNoteRequest mRequest = new GetNoteRequest();
	
	private static GetNoteManager instance = null;

	/**
	 * Set only by startSync. start leaves it untouched, so after an asynchronous call it still
	 * holds the code of the last synchronous call.
	 */
	private int mStateCode;
	
	/**
	 * Read at each call to choose the endpoint. It defaults to false, which selects NetConfig.URL.
	 */
	private boolean mGoing = false;

	public final void setGoing(boolean going) {
		this.mGoing = going;
	}
	
	public static GetNoteManager getInstance(){
		if(null == instance){
			instance = new GetNoteManager();
		}
		return instance;
	}

	public GetNoteRequest getRequest() {
		return mRequest;
	}

	public void setRequest(GetNoteRequest request) {
		this.mRequest = request;
	}

	public final int getStateCode() {
		return mStateCode;
	}
	
	/**
	 * Returns null when the code is not 200 or the reply fails to parse. Check getStateCode to
	 * tell which case occurred, since a parse failure keeps the code at 200.
	 */
	public GetNoteResponse startSync(){
		GetNoteResponse res = null;
		NetSyncTask task = new NetSyncTask(mGoing?NetConfig.GOING_URL:NetConfig.URL);
		task.setPostContext(mRequest.toString());
        task.run();
        mStateCode = task.getStateCode();
        if(200 == mStateCode){
        	String recv = task.recvToString();
         	recv = ThreeDes.decryptString(recv);
         	try {
				res = JSONHelper.parseObject(recv, GetNoteResponse.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
		return res;
	}
	
	public void start(){

		NetAsyncTask task = new NetAsyncTask(mGoing?NetConfig.GOING_URL:NetConfig.URL);
		task.setPostContext(mRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener(){

			@Override
			public void onNetResult(int stateCode, Object... params) {
				GetNoteResponse res = null;
				if(200 == stateCode){
					NetAsyncTask task = (NetAsyncTask)params[0];
					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					try {
						res = JSONHelper.parseObject(recv, GetNoteResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(null != mListener){
					// The request passed here is whatever mRequest holds when the callback runs.
					mListener.onUpdate(stateCode, res, mRequest);
				}
			}
			
		});
		task.execute();

	}
}
