/*
 * Submits GPS data to NetConfig.GOING_URL, either blocking with startSync or in the background
 * with start. Each call posts the request's toString form, decrypts a 200 reply with ThreeDes and
 * parses it into a SubmitGPSResponse. Instances are cached in a static map keyed by an object the
 * caller supplies, so the same key returns the same manager and its request until destory removes
 * it. The background path reports to the listener with the state code, the parsed response (or
 * null) and the request.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import android.util.Log;

import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.SubmitGPSRequest;
import com.acme.timebox.protocol.request.SubmitGPSResponse;
import com.acme.timebox.utils.JSONHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SubmitGPSManager {

	private SubmitGPSRequest mRequest = new SubmitGPSRequest();
	private SubmitGPSManagerListener mListener;
	private int mStateCode;

	/**
	 * Keyed by the object passed to getInstance; an entry stays until destory is called with the
	 * same key.
	 */
	private static Map<Object, SubmitGPSManager> instances = new HashMap<>();

	public void setListener(SubmitGPSManagerListener listener) {
		mListener = listener;
	}

	/**
	 * Returns the manager already mapped to obj, or creates one on first use. The put runs on
	 * every call and simply rewrites an existing entry.
	 */
	public static SubmitGPSManager getInstance(Object obj) {
		SubmitGPSManager instance =  instances.get(obj);
		if(instance == null) {
			instance = new SubmitGPSManager();
		}
		instances.put(obj, instance);
		return instance;
	}
	public void destory(Object obj) {
		SubmitGPSManager manager = instances.remove(obj);
	}


	public SubmitGPSRequest getRequest() {
		return mRequest;
	}

	public void setRequest(SubmitGPSRequest request) {
		this.mRequest = request;
	}

	public final int getStateCode() {
		return mStateCode;
	}

	public SubmitGPSResponse startSync() {
		SubmitGPSResponse res = null;

		NetSyncTask task = new NetSyncTask(NetConfig.GOING_URL);
		task.setPostContext(mRequest.toString());
		// Logs the outgoing request text under the "json" tag at error level before it is sent.
		Log.e("json","" + mRequest.toString());
		task.run();
		// Recorded before the 200 check, so a failed call still leaves its code readable through
		// getStateCode.
		mStateCode = task.getStateCode();
		if (200 == mStateCode) {// success
			String recv = task.recvToString();
			recv = ThreeDes.decryptString(recv);

			try {
				res = JSONHelper.parseObject(recv,SubmitGPSResponse.class);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;
	}


	/**
	 * Returns at once; the result comes back in the NetAsyncTask callback below. The body is fixed
	 * from mRequest.toString() at this point.
	 */
	public void start() {
		NetAsyncTask task = new NetAsyncTask(NetConfig.GOING_URL);
		task.setPostContext(mRequest.toString());

		task.setListener(new NetAsyncTask.NetAsyncTaskListener(){

			@Override
			public void onNetResult(int stateCode, Object... data) {
				SubmitGPSResponse res = null;
				if (stateCode == 200) {// success
					// On success the task passes itself as data[0], and the received body is read
					// from it.
					NetAsyncTask task = (NetAsyncTask) data[0];

					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);

					try {
						res = JSONHelper.parseObject(recv,SubmitGPSResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(mListener != null) {
					// Called for failures too, so res may be null. data[1] is the request the
					// manager holds when the result arrives.
					mListener.onUpdate(stateCode, res, mRequest);
				}
			}
		});
		task.execute();
	}

	

	public interface SubmitGPSManagerListener {
		void onUpdate(int stateCode, Object... data);
	}


}
