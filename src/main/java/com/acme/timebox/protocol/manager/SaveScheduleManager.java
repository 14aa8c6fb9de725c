/*
 * Saves a schedule by posting a caller-supplied request asynchronously to NetConfig.URL through
 * one shared instance. The reply is decrypted, parsed into a SaveScheduleResponse and handed to
 * the listener with the state code. The response is null unless the code is 200 and the parse
 * succeeded.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.SaveScheduleRequest;
import com.acme.timebox.protocol.request.SaveScheduleResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class SaveScheduleManager {
		private static SaveScheduleManager instance = null;
		/**
		 * Starts null, so setRequest must be called before start, which calls toString on it.
		 */
		private SaveScheduleRequest        mRequest  = null;
		private OnSaveScheduleManagerListener mListener = null;
		
		public interface OnSaveScheduleManagerListener {
			void onUpdate(int stateCode, Object... objs);
		}

		public void setListener(OnSaveScheduleManagerListener listener) {
			mListener = listener;
		}

		public static SaveScheduleManager getInstance() {
			if (instance == null) {
				instance = new SaveScheduleManager();
			}
			return instance;
		}
		
		public SaveScheduleRequest getRequest() {
			return mRequest;
		}
		
		public void setRequest(SaveScheduleRequest request) {
			mRequest = request;
		}

		public void start() {
			NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
			task.setPostContext(mRequest.toString());
			task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
				public void onNetResult(int stateCode, Object... objs) {
					SaveScheduleResponse res = null;
					String recv = null;
					if (stateCode == 200) {
						NetAsyncTask task = (NetAsyncTask) objs[0];
						recv = task.recvToString();
						recv = ThreeDes.decryptString(recv);
						try {
							res = JSONHelper.parseObject(recv, SaveScheduleResponse.class);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (mListener != null) {
						// With no listener set, the parsed result is discarded.
						mListener.onUpdate(stateCode, res);
					}
				}
			});
			task.execute();		
		}
}
