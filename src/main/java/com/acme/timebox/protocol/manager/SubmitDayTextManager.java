/*
 * Sends a day-text submission and blocks until the reply is handled. The held request is turned
 * into text with toString and posted to NetConfig.GOING_URL through a NetSyncTask. A 200 reply is
 * decrypted with ThreeDes and parsed by JSONHelper into a SubmitDayTextResponse. The state code of
 * the last call is kept, because a non-200 reply and an unparsable body both return null.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.SubmitDayTextRequest;
import com.acme.timebox.protocol.request.SubmitDayTextResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class SubmitDayTextManager {

	private SubmitDayTextRequest mRequest = new SubmitDayTextRequest();

	private OnSubmitDayTextManagerListener mListener;
	private int mStateCode;
	
	public void setListener(OnSubmitDayTextManagerListener listener) {
		mListener = listener;
	}

	public SubmitDayTextRequest getRequest() {
		return mRequest;
	}

	public void setRequest(SubmitDayTextRequest request) {
		this.mRequest = request;
	}

	public final int getStateCode() {
		return mStateCode;
	}

	/**
	 * Fill the request from getRequest or setRequest before calling, since the body is taken from
	 * mRequest.toString() here. The result is null when the code is not 200 or when JSONHelper
	 * throws JSONException.
	 */
	public SubmitDayTextResponse startSync() {
		SubmitDayTextResponse res = null;

		NetSyncTask task = new NetSyncTask(NetConfig.GOING_URL);
		task.setPostContext(mRequest.toString());
		task.run();
		// Stored before the 200 check, so getStateCode also reports codes from failed calls.
		mStateCode = task.getStateCode();
		if (200 == mStateCode) {//success
			String recv = task.recvToString();
			recv = ThreeDes.decryptString(recv);

			try {
				res = JSONHelper.parseObject(recv,SubmitDayTextResponse.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public interface OnSubmitDayTextManagerListener {
		void onUpdate(int stateCode, Object... data);
	}
}
