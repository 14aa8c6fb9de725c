/*
 * Submits picture-and-text content in a blocking call. startSync posts the request's toString form
 * to NetConfig.GOING_URL with a NetSyncTask. On state 200 it decrypts the reply with ThreeDes and
 * parses it into a SubmitPicTextResponse. Callers fill the request from getRequest before calling,
 * then read getStateCode to tell a failed call from a parse failure.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.SubmitPicTextRequest;
import com.acme.timebox.protocol.request.SubmitPicTextResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class SubmitPicTextManager {

	private SubmitPicTextRequest mRequest = new SubmitPicTextRequest();

	private OnSubmitPicTextManagerListener mListener;
	private int mStateCode;
	
	public void setListener(OnSubmitPicTextManagerListener listener) {
		mListener = listener;
	}

	public SubmitPicTextRequest getRequest() {
		return mRequest;
	}

	public final int getStateCode() {
		return mStateCode;
	}

	public SubmitPicTextResponse startSync() {
		SubmitPicTextResponse res = null;

		NetSyncTask task = new NetSyncTask(NetConfig.GOING_URL);
		task.setPostContext(mRequest.toString());
		task.run();
		// Saved whatever the outcome, so getStateCode reflects the most recent call.
		mStateCode = task.getStateCode();
		if (200 == mStateCode) {//success
			String recv = task.recvToString();
			recv = ThreeDes.decryptString(recv);

			try {
				res = JSONHelper.parseObject(recv,SubmitPicTextResponse.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	

	public interface OnSubmitPicTextManagerListener {
		void onUpdate(int stateCode, Object... data);
	}
}
