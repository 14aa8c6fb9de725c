/*
 * Searches view spots by posting a caller-supplied request asynchronously to NetConfig.URL through
 * one shared instance. The callback decrypts and parses the reply into a SearchViewSpotResponse
 * and passes it, with the state code, to the listener. The response is null unless the code is 200
 * and the parse succeeded.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.SearchViewSpotRequest;
import com.acme.timebox.protocol.request.SearchViewSpotResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class SearchViewSpotManager {
		private static SearchViewSpotManager instance = null;
		/**
		 * Starts null, so setRequest must be called before start, which serializes it with
		 * toString.
		 */
		private SearchViewSpotRequest        mRequest  = null;
		private OnSearchViewSpotManagerListener mListener = null;
		
		public interface OnSearchViewSpotManagerListener {
			void onUpdate(int stateCode, Object... objs);
		}

		public void setListener(OnSearchViewSpotManagerListener listener) {
			mListener = listener;
		}

		public static SearchViewSpotManager getInstance() {
			if (instance == null) {
				instance = new SearchViewSpotManager();
			}
			return instance;
		}
		
		public SearchViewSpotRequest getRequest() {
			return mRequest;
		}
		
		public void setRequest(SearchViewSpotRequest request) {
			mRequest = request;
		}

		public void start() {
			NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
			task.setPostContext(mRequest.toString());
			task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
				public void onNetResult(int stateCode, Object... objs) {
					SearchViewSpotResponse res = null;
					String recv = null;
					if (stateCode == 200) {
						NetAsyncTask task = (NetAsyncTask) objs[0];
						recv = task.recvToString();
						recv = ThreeDes.decryptString(recv);
						try {
							res = JSONHelper.parseObject(recv, SearchViewSpotResponse.class);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (mListener != null) {
						// A listener registered after start but before the reply arrives still
						// gets this call, because mListener is read here.
						mListener.onUpdate(stateCode, res == null ? null : res);
					}
				}
			});
			task.execute();		
		}
}
