/*
 * Saves a note through one shared instance, either blocking with startSync or asynchronously with
 * start. Both build the same request and endpoint, decrypt the reply with ThreeDes.decryptString
 * and parse it into a SaveNoteResponse. Call setReqModel and fill the request before either call.
 * startSync returns the response and stores the state code, while start hands the code, the
 * response and the current request to the listener.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.SaveNoteRequest;
import com.acme.timebox.protocol.request.SaveNoteResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class SaveNoteManager {
		private static SaveNoteManager instance = null;
		/**
		 * Selects the endpoint for both send paths: 0, the default, picks NetConfig.URL and any
		 * other value picks NetConfig.GOING_URL. For example, setReqModel(1) followed by start
		 * posts to GOING_URL.
		 */
		private int mReqModel = 0;
		private SaveNoteRequest        mRequest  = new SaveNoteRequest();
		private OnSaveNoteManagerListener mListener = null;
		/**
		 * Only startSync writes this. start passes its code to the listener instead, so
		 * getStateCode does not reflect asynchronous calls.
		 */
		private int mStateCode;
		
		public interface OnSaveNoteManagerListener {
			void onUpdate(int stateCode, Object... objs);
		}

		public void setReqModel(int reqModel) {
			mReqModel = reqModel;
		}
	
		public void setListener(OnSaveNoteManagerListener listener) {
			mListener = listener;
		}

		public static SaveNoteManager getInstance() {
			if (instance == null) {
				instance = new SaveNoteManager();
			}
			return instance;
		}
		
		public SaveNoteRequest getRequest() {
			return mRequest;
		}
		
		public void setRequest(SaveNoteRequest request) {
			mRequest = request;
		}

		public final int getStateCode() {
			return mStateCode;
		}

		public SaveNoteResponse startSync() {
			SaveNoteResponse res = null;
			NetSyncTask task = new NetSyncTask(mReqModel == 0 ? NetConfig.URL
					: NetConfig.GOING_URL);
			task.setPostContext(mRequest.toString());
			task.run();		
			mStateCode = task.getStateCode();
			if (200 == mStateCode) {
				String recv = task.recvToString();
				recv = ThreeDes.decryptString(recv);
				try {
					res = JSONHelper.parseObject(recv, SaveNoteResponse.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return res;		
		}
		
		public void start() {
			NetAsyncTask task = new NetAsyncTask(mReqModel == 0 ? NetConfig.URL
					: NetConfig.GOING_URL);
			task.setPostContext(mRequest.toString());
			task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
				public void onNetResult(int stateCode, Object... objs) {
					SaveNoteResponse res = null;
					String recv = null;
					if (stateCode == 200) {
						NetAsyncTask task = (NetAsyncTask) objs[0];
						recv = task.recvToString();
						recv = ThreeDes.decryptString(recv);
						try {
							res = JSONHelper.parseObject(recv, SaveNoteResponse.class);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (mListener != null) {
						// The request is read when the callback fires, so it is the current field
						// value, not necessarily the one that was sent.
						mListener.onUpdate(stateCode, res, mRequest);
					}
				}
			});
			task.execute();		
		}
}
