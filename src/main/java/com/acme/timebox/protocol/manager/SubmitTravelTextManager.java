/*
 * Submits travel text in a blocking call. startSync sends the request's toString form to
 * NetConfig.GOING_URL through a NetSyncTask. On state 200 it decrypts the reply with ThreeDes and
 * parses it into a SubmitTravelTextResponse.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.SubmitTravelTextRequest;
import com.acme.timebox.protocol.request.SubmitTravelTextResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class SubmitTravelTextManager {

	private SubmitTravelTextRequest mRequest = new SubmitTravelTextRequest();
	private OnSubmitTravelTextManagerListener mListener;
	private int mStateCode;

	public void setListener(OnSubmitTravelTextManagerListener listener) {
		mListener = listener;
	}

	public SubmitTravelTextRequest getRequest() {
		return mRequest;
	}

	public void setRequest(SubmitTravelTextRequest request) {
		this.mRequest = request;
	}

	public final int getStateCode() {
		return mStateCode;
	}

	/**
	 * Returns null for a non-200 code or a JSONException, and leaves the code in mStateCode for
	 * getStateCode. The request sent is whichever one was last set with setRequest or filled
	 * through getRequest.
	 */
	public SubmitTravelTextResponse startSync() {
		SubmitTravelTextResponse res = null;

		NetSyncTask task = new NetSyncTask(NetConfig.GOING_URL);
		task.setPostContext(mRequest.toString());
		task.run();
		mStateCode = task.getStateCode();
		if (200 == mStateCode) {// success
			String recv = task.recvToString();
			recv = ThreeDes.decryptString(recv);

			try {
				res = JSONHelper.parseObject(recv,SubmitTravelTextResponse.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public interface OnSubmitTravelTextManagerListener {
		void onUpdate(int stateCode, Object... data);
	}

}
