/*
 * Sends the password-change request to the server and reports the outcome through
 * OnPasswordListener. start posts mRequest's JSON to NetConfig.APP_URL through a NetAsyncTask. On
 * state 200 the reply is decrypted with ThreeDes and parsed by JsonP. If a listener is set, it
 * always receives the state code and the Password, which is null for any other code.
 */
package com.acme.timebox.password;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;

public class PasswordManager {
	private static PasswordManager instance;
	private PasswordRequest mRequest = new PasswordRequest();
	private OnPasswordListener mListener;

	public void setListener(OnPasswordListener listener) {
		this.mListener = listener;
	}

	public PasswordRequest getRequest() {
		return mRequest;
	}

	public void setRequest(PasswordRequest request) {
		this.mRequest = request;
	}

	private PasswordManager() {

	}

	/**
	 * Each call builds a new manager, so its request and listener belong to that caller alone.
	 */
	public static PasswordManager CreateInstance() {
		return new PasswordManager();
	}

	public void start() {
		NetAsyncTask task = new NetAsyncTask(NetConfig.APP_URL);
		task.setPostContext(mRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
			@Override
			public void onNetResult(int stateCode, Object... data) {
				Password pwd = null;
				if (stateCode == 200) {
					NetAsyncTask task = (NetAsyncTask) data[0];
					String recv = task.recvToString();
					recv =ThreeDes.decryptString(recv);
					try {
						pwd = JsonP.getPassword(recv);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (mListener != null) {
					mListener.onUpdate(stateCode, pwd);
				}
			}
		});
		task.execute();
	}

	public interface OnPasswordListener {
		// data[0]: Password
		void onUpdate(int stateCode, Object... data);
	}
}
