/*
 * Pages through plan lists by posting a request that carries type, page count and page index to
 * NetConfig.URL, either blocking via startSync or asynchronously via start. A 200 reply is
 * decrypted with ThreeDes.decryptString and parsed into a GetPlanListResponse. The three-argument
 * constructor copies its values into the manager's own fields and into the request; after that the
 * two copies are independent. getInstance lazily creates one shared instance with the no-argument
 * constructor, so its fields stay 0 and its request keeps its defaults until a caller sets them.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.request.GetPlanListRequest;
import com.acme.timebox.protocol.request.GetPlanListResponse;
import com.acme.timebox.utils.JSONHelper;

import org.json.JSONException;

public class GetPlanListManager {
	
	public interface OnGetPlanListManagerListener{
		void onUpdate(int stateCode, Object...params);
	}
	
	private OnGetPlanListManagerListener mListener;
	
	public void setListener(OnGetPlanListManagerListener listener) {
		this.mListener = listener;
	}
	
	private GetPlanListRequest mRequest;
	
	private static GetPlanListManager instance = null;
	
	/**
	 * These fields mirror the request only as set by the three-argument constructor. The setters
	 * below change these fields alone, so setType(2) after construction leaves the posted
	 * request's type unchanged. setRequest likewise leaves these fields untouched.
	 */
	private int mType;
	private int mPageCount;
	private int mPageIndex;
	
	public final int getType() {
		return mType;
	}

	public final void setType(int type) {
		this.mType = type;
	}

	public final int getPageCount() {
		return mPageCount;
	}

	public final void setPageCount(int pageCount) {
		this.mPageCount = pageCount;
	}

	public final int getPageIndex() {
		return mPageIndex;
	}

	public final void setPageIndex(int pageIndex) {
		this.mPageIndex = pageIndex;
	}

	private int mStateCode;
	
	public GetPlanListRequest getRequest() {
		return mRequest;
	}

	public void setRequest(GetPlanListRequest request) {
		this.mRequest = request;
	}
	
	/**
	 * Example: new GetPlanListManager(1, 20, 0) stores 1, 20 and 0 in the fields and in the new
	 * request. The first post then carries type 1, page count 20 and page index 0.
	 */
	public GetPlanListManager(int type, int pageCount, int pageIndex) {
		mRequest = new GetPlanListRequest();
		
		setType(type);
		setPageCount(pageCount);
		setPageIndex(pageIndex);
		
		mRequest.setType(type);
		mRequest.setPageCount(pageCount);
		mRequest.setPageIndex(pageIndex);
	}
	
	public GetPlanListManager() {
		mRequest = new GetPlanListRequest();
	}
	
	public static GetPlanListManager getInstance(){
		if(null == instance){
			instance = new GetPlanListManager();
		}
		return instance;
	}
	
	public final int getStateCode() {
		return mStateCode;
	}
	
	/**
	 * Returns null for a non-200 code or for a body that fails to parse. Only the first case
	 * leaves getStateCode at something other than 200.
	 */
	public GetPlanListResponse startSync(){
		GetPlanListResponse res = null;
		NetSyncTask task = new NetSyncTask(NetConfig.URL);
		task.setPostContext(mRequest.toString());
        task.run();
        mStateCode = task.getStateCode();
        if(200 == mStateCode){
        	String recv = task.recvToString();
            
        	recv = ThreeDes.decryptString(recv);
         	try {
				res = JSONHelper.parseObject(recv, GetPlanListResponse.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
		return res;
	}

	
	public void start(){

		NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
		task.setPostContext(mRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener(){

			@Override
			public void onNetResult(int stateCode, Object... params) {
				GetPlanListResponse res = null;
				if(200 == stateCode){
					NetAsyncTask task = (NetAsyncTask)params[0];
					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					try {
						res = JSONHelper.parseObject(recv, GetPlanListResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(null != mListener){
					// mRequest is read now, so the listener sees any request swapped in after
					// start.
					mListener.onUpdate(stateCode, res, mRequest);
				}
			}
			
		});
		task.execute();

	}
}
