/*
 * Sends a travel-preview request synchronously to NetConfig.GOING_URL and returns the parsed
 * PreviewTravelResponse. Each instance owns its own request, filled through getRequest before
 * startSync, and keeps the last HTTP state code for getStateCode.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.PreviewTravelRequest;
import com.acme.timebox.protocol.request.PreviewTravelResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class PreviewTravelManager {
	private PreviewTravelRequest mRequest = new PreviewTravelRequest();
	private int mStateCode;

	public PreviewTravelRequest getRequest() {
		return mRequest;
	}

	public final int getStateCode() {
		return mStateCode;
	}
	
	/**
	 * Blocks the calling thread while the task runs. It returns null when the code is not 200 or
	 * the decrypted body fails to parse, so check getStateCode to tell the two apart.
	 */
	public PreviewTravelResponse startSync() {
		PreviewTravelResponse res = null;
		NetSyncTask task = new NetSyncTask(NetConfig.GOING_URL);
		task.setPostContext(mRequest.toString());
		task.run();		
		mStateCode = task.getStateCode();
		if (200 == mStateCode) {
			String recv = task.recvToString();
			recv = ThreeDes.decryptString(recv);
			try {
				res = JSONHelper.parseObject(recv, PreviewTravelResponse.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;		
	}

}
