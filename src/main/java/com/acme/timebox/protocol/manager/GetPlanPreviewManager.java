/*
 * Requests a plan preview from NetConfig.URL and reports the outcome to one listener on a lazily
 * created shared instance. The private constructor makes getInstance the only way to obtain that
 * instance. start posts the request text. On a 200 reply it decrypts the text with
 * ThreeDes.decryptString and parses a GetPlanPreviewResponse.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.GetPlanPreviewRequest;
import com.acme.timebox.protocol.request.GetPlanPreviewResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class GetPlanPreviewManager {
	
	public interface OnGetPlanPreviewListener{
		void onUpdate(int stateCode, Object...params);
	}
	
	private OnGetPlanPreviewListener mListener;
	
	public void setListener(OnGetPlanPreviewListener listener) {
		this.mListener = listener;
	}
	
	private GetPlanPreviewRequest mRequest;
	
	private static GetPlanPreviewManager instance = null;
	
	private GetPlanPreviewManager() {
		mRequest = new GetPlanPreviewRequest();
	}

	public static GetPlanPreviewManager getInstance(){
		if(null == instance){
			instance = new GetPlanPreviewManager();
		}
		return instance;
	}

	public GetPlanPreviewRequest getRequest() {
		return mRequest;
	}

	public void setRequest(GetPlanPreviewRequest request) {
		this.mRequest = request;
	}

	public void start(){

		NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
		task.setPostContext(mRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener(){

			@Override
			public void onNetResult(int stateCode, Object... params) {
				GetPlanPreviewResponse res = null;
				if(200 == stateCode){
					NetAsyncTask task = (NetAsyncTask)params[0];
					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					try {
						res = JSONHelper.parseObject(recv, GetPlanPreviewResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
						// Replacing 200 with -1 lets the listener tell a parse failure from
						// success: an unparsable 200 reply arrives as onUpdate(-1, null,
						// mRequest).
						stateCode = -1;
					}
				}
				
				if(null != mListener){
					// Other non-200 codes pass through unchanged, with res null.
					mListener.onUpdate(stateCode, res, mRequest);
				}
			}
			
		});
		task.execute();

	}
}
