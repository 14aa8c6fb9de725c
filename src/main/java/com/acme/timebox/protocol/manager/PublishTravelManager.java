/*
 * Posts a travel-publish request synchronously to NetConfig.GOING_URL and parses the decrypted
 * reply into the generic BaseResponse, keeping the state code for getStateCode.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.request.PublishTravelRequest;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class PublishTravelManager {
	private PublishTravelRequest mRequest = new PublishTravelRequest();
	private int mStateCode;

	public PublishTravelRequest getRequest() {
		return mRequest;
	}

	public final int getStateCode() {
		return mStateCode;
	}

	/**
	 * Runs on the calling thread. The result is null unless the code is 200 and the JSON parses,
	 * and a JSONException is only printed.
	 */
	public BaseResponse startSync() {
		BaseResponse res = null;
		NetSyncTask task = new NetSyncTask(NetConfig.GOING_URL);
		task.setPostContext(mRequest.toString());
		task.run();		
		mStateCode = task.getStateCode();
		if (200 == mStateCode) {
			String recv = task.recvToString();
			recv = ThreeDes.decryptString(recv);
			try {
				res = JSONHelper.parseObject(recv, BaseResponse.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;		
	}

}
