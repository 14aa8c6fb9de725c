/*
 * Publishes a plan synchronously. setPlanid puts the id into the owned request, and startSync
 * posts it to NetConfig.URL, decrypts the reply and parses it into a PublishPlanResponse.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.PublishPlanRequest;
import com.acme.timebox.protocol.request.PublishPlanResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class PublishPlanManager {
	private PublishPlanRequest mRequest = new PublishPlanRequest();
	private int mStateCode;

	public final void setPlanid(String planid) {
		mRequest.setPlanid(planid);
	}

	public final int getStateCode() {
		return mStateCode;
	}

	public PublishPlanResponse startSync() {
		PublishPlanResponse res = null;
		NetSyncTask task = new NetSyncTask(NetConfig.URL);
		task.setPostContext(mRequest.toString());
		task.run();		
		// Stored before the 200 check, so getStateCode reports the latest call even when null is
		// returned.
		mStateCode = task.getStateCode();
		if (200 == mStateCode) {
			String recv = task.recvToString();
			recv = ThreeDes.decryptString(recv);
			try {
				res = JSONHelper.parseObject(recv, PublishPlanResponse.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;		
	}
}
