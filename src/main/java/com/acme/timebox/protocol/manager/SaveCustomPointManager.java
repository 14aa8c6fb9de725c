/*
 * Saves a custom point through one shared instance by posting the request asynchronously to
 * NetConfig.URL. The callback decrypts and parses the reply into a SaveCustomPointResponse. It
 * passes the listener the state code, that response (null unless the code is 200 and the parse
 * succeeded) and the current request, so the caller can see which point was sent.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.SaveCustomPointRequest;
import com.acme.timebox.protocol.request.SaveCustomPointResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class SaveCustomPointManager {
		private static SaveCustomPointManager instance = null;
		private SaveCustomPointRequest        mRequest  = new SaveCustomPointRequest();
		private OnSaveCustomPointManagerListener mListener = null;
		
		public interface OnSaveCustomPointManagerListener {
			void onUpdate(int stateCode, Object... objs);
		}

		public void setListener(OnSaveCustomPointManagerListener listener) {
			mListener = listener;
		}
		
		private SaveCustomPointManager() {
		}

		public static SaveCustomPointManager getInstance() {
			if (instance == null) {
				instance = new SaveCustomPointManager();
			}
			return instance;
		}
		
		public SaveCustomPointRequest getRequest() {
			return mRequest;
		}
		
		public void setRequest(SaveCustomPointRequest request) {
			mRequest = request;
		}

		public void start() {
			NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
			// The request is turned into a string here, so changes made to it after start do not
			// alter what is sent.
			task.setPostContext(mRequest.toString());
			task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
				public void onNetResult(int stateCode, Object... objs) {
					SaveCustomPointResponse res = null;
					String recv = null;
					if (stateCode == 200) {
						NetAsyncTask task = (NetAsyncTask) objs[0];
						recv = task.recvToString();
						recv = ThreeDes.decryptString(recv);
						try {
							res = JSONHelper.parseObject(recv, SaveCustomPointResponse.class);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (mListener != null) {
						// mRequest is read when the callback runs, so if setRequest replaced it
						// after start, the listener gets the new object rather than the one that
						// was posted.
						mListener.onUpdate(stateCode, res, mRequest);
					}
				}
			});
			task.execute();		
		}
}
