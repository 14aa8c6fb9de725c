/*
 * Loads travel detail from NetConfig.GOING_URL, either blocking via startSync or asynchronously
 * via start. It keeps the last asynchronous task so that stop can cancel it. Both paths post the
 * request's toString. For a 200 reply they decrypt the text with ThreeDes.decryptString and parse
 * a GetTravelDetailResponse. There is no shared instance: each manager made with the public
 * constructor holds its own request, listener, task and state code.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.GetTravelDetailRequest;
import com.acme.timebox.protocol.request.GetTravelDetailResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class GetTravelDetailManager {
	
	public interface OnGetTravelDetailManagerListener{
		void onUpdate(int stateCode, Object...params);
	}
	
	/**
	 * Only the task from the most recent start is kept. stop cancels that one, not earlier ones
	 * still running.
	 */
	private NetAsyncTask mTask;
	private OnGetTravelDetailManagerListener mListener;
	
	public void setListener(OnGetTravelDetailManagerListener listener) {
		this.mListener = listener;
	}
	
	private GetTravelDetailRequest mRequest;
	/**
	 * Set only by startSync; start reports its code to the listener instead.
	 */
	private int mStateCode;
	
	public GetTravelDetailManager() {
		mRequest = new GetTravelDetailRequest();
	}

	public GetTravelDetailRequest getRequest() {
		return mRequest;
	}

	public void setRequest(GetTravelDetailRequest request) {
		this.mRequest = request;
	}
	
	public final int getStateCode() {
		return mStateCode;
	}
	
	public GetTravelDetailResponse startSync(){
		GetTravelDetailResponse res = null;
		NetSyncTask task = new NetSyncTask(NetConfig.GOING_URL);
		task.setPostContext(mRequest.toString());
        task.run();
        mStateCode = task.getStateCode();
        if(200 == mStateCode){
        	String recv = task.recvToString();
         	recv = ThreeDes.decryptString(recv);
         	try {
         		// Logs the decrypted reply through AbLogUtil before parsing, on every 200 result
         		// of startSync.
         		AbLogUtil.e(TimeBoxApplication.getInstance(), "tbdebug---------------------------------------" + "gettraveldetail res=" + recv);
				// Unlike start, a parse failure here leaves the state code at 200 and the result
				// null.
				res = JSONHelper.parseObject(recv, GetTravelDetailResponse.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
		return res;
	}

	public void start(){
		mTask = new NetAsyncTask(NetConfig.GOING_URL);
		mTask.setPostContext(mRequest.toString());
		mTask.setListener(new NetAsyncTask.NetAsyncTaskListener(){

			@Override
			public void onNetResult(int stateCode, Object... params) {
				GetTravelDetailResponse res = null;
				if(200 == stateCode){
					NetAsyncTask task = (NetAsyncTask)params[0];
					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					try {
						res = JSONHelper.parseObject(recv, GetTravelDetailResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
						// Turning the code into -1 tells the listener the reply could not be
						// parsed, instead of reporting 200 with a null response.
						stateCode = -1;
					}
				}
				
				if(null != mListener){
					mListener.onUpdate(stateCode, res, mRequest);
				}
			}
			
		});
		mTask.execute();

	}
	
	/**
	 * Does nothing before the first start. Otherwise cancel(true) goes to the task from the latest
	 * start.
	 */
	public void stop(){
		if(null != mTask){
			mTask.cancel(true);
		}
	}
}
