/*
 * Submits a going record to NetConfig.GOING_URL, either blocking through startSync or in the
 * background through start. Both paths post the request's toString form, and on state 200 they
 * decrypt the body with ThreeDes and parse it into a SubmitGoingResponse. getInstance hands out
 * one lazily created shared object. A request or listener set on that object replaces whatever an
 * earlier caller set.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.SubmitGoingRequest;
import com.acme.timebox.protocol.request.SubmitGoingResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class SubmitGoingManager {

	private SubmitGoingRequest mRequest = new SubmitGoingRequest();
	private SubmitGoingManagerListener mListener;
	private int mStateCode;

	private static SubmitGoingManager instance;

	public void setListener(SubmitGoingManagerListener listener) {
		this.mListener = listener;
	}

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static SubmitGoingManager getInstance() {
		if(instance == null) {
			instance =  new SubmitGoingManager();
		}
		return instance;
	}

	public SubmitGoingRequest getRequest() {
		return mRequest;
	}

	public void setRequest(SubmitGoingRequest request) {
		mRequest = request;
	}

	public final int getStateCode() {
		return mStateCode;
	}

	/**
	 * Sets mStateCode on every call. Returns null for a non-200 code and for a body JSONHelper
	 * cannot parse.
	 */
	public SubmitGoingResponse startSync() {
		SubmitGoingResponse res = null;

		NetSyncTask task = new NetSyncTask(NetConfig.GOING_URL);
		task.setPostContext(mRequest.toString());
		task.run();
		mStateCode = task.getStateCode();
		if (200 == mStateCode) {// success
			String recv = task.recvToString();
			recv = ThreeDes.decryptString(recv);

			try {
				res = JSONHelper.parseObject(recv,SubmitGoingResponse.class);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Returns immediately. The listener later receives the state code, the parsed response or
	 * null, and the manager's current request.
	 */
	public void start() {
		NetAsyncTask task = new NetAsyncTask(NetConfig.GOING_URL);
		task.setPostContext(mRequest.toString());

		task.setListener(new NetAsyncTask.NetAsyncTaskListener(){

			@Override
			public void onNetResult(int stateCode, Object... data) {
				SubmitGoingResponse res = null;
				if (stateCode == 200) {// success
					// data[0] is the finished task, which holds the encrypted reply body.
					NetAsyncTask task = (NetAsyncTask) data[0];

					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);

					try {
						res = JSONHelper.parseObject(recv,SubmitGoingResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(mListener != null) {
					// Also reached on non-200 codes and parse failures, so listeners must accept a
					// null response.
					mListener.onUpdate(stateCode, res, mRequest);
				}
			}
		});
		task.execute();
	}

	public interface SubmitGoingManagerListener {
		void onUpdate(int stateCode, Object... data);
	}


}
