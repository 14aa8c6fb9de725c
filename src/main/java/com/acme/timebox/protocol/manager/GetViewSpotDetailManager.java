/*
 * Sends a view-spot detail request to the server asynchronously through one lazily created shared
 * instance. Callers fill or replace the request through getRequest or setRequest, register a
 * listener, then call start. The callback decrypts the reply with ThreeDes.decryptString and
 * parses it with JSONHelper.parseObject into a GetViewSpotDetailResponse. The listener gets the
 * state code and that response, which is null unless the code is 200 and the parse succeeded.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.GetViewSpotDetailRequest;
import com.acme.timebox.protocol.request.GetViewSpotDetailResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class GetViewSpotDetailManager {

		private static GetViewSpotDetailManager instance = null;
		/**
		 * Shared by every caller of getInstance, so a request filled by one screen is what the
		 * next start sends.
		 */
		private GetViewSpotDetailRequest        mRequest  = new GetViewSpotDetailRequest();
		private OnGetViewSpotDetailManagerListener mListener = null;
		
		public interface OnGetViewSpotDetailManagerListener {
			void onUpdate(int stateCode, Object... objs);
		}

		public void setListener(OnGetViewSpotDetailManagerListener listener) {
			mListener = listener;
		}
		
		private GetViewSpotDetailManager() {
		}

		public static GetViewSpotDetailManager getInstance() {
			if (instance == null) {
				instance = new GetViewSpotDetailManager();
			}
			return instance;
		}
		
		public GetViewSpotDetailRequest getRequest() {
			return mRequest;
		}
		
		public void setRequest(GetViewSpotDetailRequest request) {
			mRequest = request;
		}

		public void start() {
		    NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
			task.setPostContext(mRequest.toString());
			task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
				public void onNetResult(int stateCode, Object... objs) {
					GetViewSpotDetailResponse res = null;
					String recv = null;
					// The body is read only for a 200 reply, and objs[0] is cast to the task that
					// ran.
					if (stateCode == 200) {
						NetAsyncTask task = (NetAsyncTask) objs[0];
						recv = task.recvToString();
						recv = ThreeDes.decryptString(recv);
						try {
							res = JSONHelper.parseObject(recv, GetViewSpotDetailResponse.class);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// mListener is read when the reply arrives, not when start ran, so a listener
					// set in between gets this result.
					if (mListener != null) {
						mListener.onUpdate(stateCode, res);
					}
				}
			});
			task.execute();		
		}
}
