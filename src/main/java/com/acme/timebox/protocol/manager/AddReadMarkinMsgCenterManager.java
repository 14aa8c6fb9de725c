/*
 * Posts a message-center mark-as-read request to NetConfig.APP_URL on a NetAsyncTask and reports
 * the parsed AddReadMarkinMsgCenterResponse to a listener. getInstance keeps one shared object,
 * but the public constructor also allows separate ones. The decrypted reply is parsed as JSON. On
 * a non-200 code or a JSONException the response passed on is null.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.AddReadMarkinMsgCenterRequest;
import com.acme.timebox.protocol.request.AddReadMarkinMsgCenterResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class AddReadMarkinMsgCenterManager {
	private OnAddReadMarkinMsgCenterManagerListener listener;
	private AddReadMarkinMsgCenterRequest request;
	private static AddReadMarkinMsgCenterManager instance = null;

	public static AddReadMarkinMsgCenterManager getInstance() {
		if (instance == null) {
			instance = new AddReadMarkinMsgCenterManager();
		}
		return instance;
	}

	/**
	 * Fills the request through setRequest, so request is not null right after construction.
	 */
	public AddReadMarkinMsgCenterManager() {
		setRequest(new AddReadMarkinMsgCenterRequest());
	}

	public void setListener(OnAddReadMarkinMsgCenterManagerListener listener) {
		this.listener = listener;
	}

	public void start() {
		NetAsyncTask task = new NetAsyncTask(NetConfig.APP_URL);
		task.setPostContext(request.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
			@Override
			public void onNetResult(int stateCode, Object... data) {
				AddReadMarkinMsgCenterResponse res = null;
				if (stateCode == 200) {
					NetAsyncTask task = (NetAsyncTask) data[0];
					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					try {
						res = JSONHelper.parseObject(recv,
								AddReadMarkinMsgCenterResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				if (listener != null) {
					// The data array holds the response first and the request second. Request is
					// read when the result arrives, so a setRequest made while the call is in
					// flight changes what the listener sees.
					listener.onUpdate(stateCode, res, request);
				}
			}
		});
		task.execute();
	}

	public AddReadMarkinMsgCenterRequest getRequest() {
		return request;
	}

	public void setRequest(AddReadMarkinMsgCenterRequest request) {
		this.request = request;
	}

	public interface OnAddReadMarkinMsgCenterManagerListener {
		void onUpdate(int stateCode, Object... data);
	}
}
