/*
 * Fetches the user's profile once per start(). The request's string form is posted to
 * NetConfig.APP_URL on a new NetAsyncTask. On status 200 the body goes through
 * ThreeDes.decryptString and then JSONHelper into a Selfinfo. The listener field is read only when
 * the result arrives, so it may be set after start(); each CreateInstance() call gives a separate
 * manager with its own request.
 */
package com.acme.timebox.selfinfo;

import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.GetselfInfoRequest;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

/**
 * 获取个人资料(getselfinfo); 结果为Selfinfo, 请求失败或解析失败时为null.
 */
public class SelfInfoManager {

	public interface OnSelfinfoListener {
		void onUpdate(int stateCode, Object... data);
	}

	private OnSelfinfoListener mListener;

	private GetselfInfoRequest mRequest = new GetselfInfoRequest();

	public void setListener(OnSelfinfoListener listener) {
		mListener = listener;
	}

	public GetselfInfoRequest getRequest() {
		return mRequest;
	}

	private SelfInfoManager() {
	}

	public static SelfInfoManager CreateInstance() {
		return new SelfInfoManager();
	}

	public void start() {
		NetAsyncTask task = new NetAsyncTask(NetConfig.APP_URL);
		// The request is read as text here, so later changes to it are not sent.
		task.setPostContext(mRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
			@Override
			public void onNetResult(int stateCode, Object... data) {
				Selfinfo selfinfo = null;
				if (stateCode == 200) {
					NetAsyncTask task = (NetAsyncTask) data[0];
					String recv = ThreeDes.decryptString(task.recvToString());
					try {
						selfinfo = JSONHelper.parseObject(recv, Selfinfo.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (mListener != null) {
					mListener.onUpdate(stateCode, selfinfo);
				}
			}
		});
		task.execute();
	}
}
