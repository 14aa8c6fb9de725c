/*
 * Submits a city by posting its request asynchronously to NetConfig.URL through one shared
 * instance. The callback decrypts and parses the reply into a SubmitCityResponse. The listener
 * gets the state code, that response and the request, so the caller can match the reply to what
 * was submitted.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.SubmitCityRequest;
import com.acme.timebox.protocol.request.SubmitCityResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class SubmitCityManager {
		private static SubmitCityManager instance = null;
		/**
		 * Created with the instance and never replaced, since there is no setter, so callers fill
		 * it through getRequest before start.
		 */
		private SubmitCityRequest        mRequest  = new SubmitCityRequest();
		private OnSubmitCityManagerListener mListener = null;
		
		public interface OnSubmitCityManagerListener {
			void onUpdate(int stateCode, Object... objs);
		}

		public void setListener(OnSubmitCityManagerListener listener) {
			mListener = listener;
		}
		
		private SubmitCityManager() {
		}

		public static SubmitCityManager getInstance() {
			if (instance == null) {
				instance = new SubmitCityManager();
			}
			return instance;
		}
		
		public SubmitCityRequest getRequest() {
			return mRequest;
		}
		
		public void start() {
			NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
			task.setPostContext(mRequest.toString());
			task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
				public void onNetResult(int stateCode, Object... objs) {
					SubmitCityResponse res = null;
					String recv = null;
					if (stateCode == 200) {
						NetAsyncTask task = (NetAsyncTask) objs[0];
						recv = task.recvToString();
						recv = ThreeDes.decryptString(recv);
						try {
							res = JSONHelper.parseObject(recv, SubmitCityResponse.class);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (mListener != null) {
						// The response is null unless the code is 200 and the parse succeeded,
						// while the request is always passed.
						mListener.onUpdate(stateCode, res, mRequest);
					}
				}
			});
			task.execute();		
		}
}
