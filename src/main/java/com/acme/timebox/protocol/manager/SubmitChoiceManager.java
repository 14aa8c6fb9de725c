/*
 * Submits a choice through one shared instance, either blocking with startSync or asynchronously
 * with start. Both post the same request to NetConfig.URL, decrypt the reply with
 * ThreeDes.decryptString and parse it into a SubmitChoiceResponse. startSync returns that response
 * and keeps the state code for getStateCode. start hands the code and response to the listener. In
 * both paths the response is null unless the code is 200 and the JSON parses.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.SubmitChoiceRequest;
import com.acme.timebox.protocol.request.SubmitChoiceResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class SubmitChoiceManager {
	private static SubmitChoiceManager instance = null;
	private SubmitChoiceRequest        mRequest  = new SubmitChoiceRequest();
	private OnSubmitChoiceManagerListener mListener = null;
	/**
	 * Written only by startSync, so it keeps the code of the last blocking call.
	 */
	private int mStateCode;
	
	public interface OnSubmitChoiceManagerListener {
		void onUpdate(int stateCode, Object... objs);
	}

	public void setListener(OnSubmitChoiceManagerListener listener) {
		mListener = listener;
	}

	public static SubmitChoiceManager getInstance() {
		if (instance == null) {
			instance = new SubmitChoiceManager();
		}
		return instance;
	}
	
	public SubmitChoiceRequest getRequest() {
		return mRequest;
	}
	
	public void setRequest(SubmitChoiceRequest request) {
		mRequest = request;
	}

	public final int getStateCode() {
		return mStateCode;
	}
	
	/**
	 * Blocks the caller until the task finishes. A JSONException is printed and null is returned.
	 */
	public SubmitChoiceResponse startSync() {
		SubmitChoiceResponse res = null;
		NetSyncTask task = new NetSyncTask(NetConfig.URL);
		task.setPostContext(mRequest.toString());
		task.run();		
		mStateCode = task.getStateCode();
		if (200 == mStateCode) {
			String recv = task.recvToString();
			recv = ThreeDes.decryptString(recv);
			try {
				res = JSONHelper.parseObject(recv, SubmitChoiceResponse.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;		
	}
	
	/**
	 * Returns at once. The result reaches the listener later, and mStateCode is not updated on
	 * this path.
	 */
	public void start() {
		NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
		task.setPostContext(mRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
			public void onNetResult(int stateCode, Object... objs) {
				SubmitChoiceResponse res = null;
				String recv = null;
				if (stateCode == 200) {
					NetAsyncTask task = (NetAsyncTask) objs[0];
					recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					try {
						res = JSONHelper.parseObject(recv, SubmitChoiceResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (mListener != null) {
					mListener.onUpdate(stateCode, res);
				}
			}
		});
		task.execute();		
	}
}
