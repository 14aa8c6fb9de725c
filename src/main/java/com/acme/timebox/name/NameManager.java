/*
 * Sends the submitnickname request to the main app endpoint and hands the parsed Name to a
 * listener. A caller gets a fresh manager from CreateInstance, optionally replaces the request,
 * sets the listener and then calls start. The NetAsyncTask posts the request text, encrypted by
 * default. Its callback decrypts the reply and parses it through JsonN.
 */
package com.acme.timebox.name;

import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetStateCode;
import com.acme.timebox.net.ThreeDes;

public class NameManager {
	private static NameManager instance;

	public void setListener(OnNameListener listener){
		mListener = listener;
	}
	
	public NameRequest getRequest() {
		return mRequest;
	}
	public void setRequest(NameRequest request) {
		this.mRequest = request;
	}
	public interface OnNameListener{
		public void onUpdate(int resultCode, Object... datas);
	}
	private OnNameListener mListener;
	private NameRequest mRequest=new NameRequest();
	private NameManager(){
		
	}
	public static NameManager CreateInstance() {
		return new NameManager();
	}
	public void start(){
		NetAsyncTask task = new NetAsyncTask(NetConfig.APP_URL);
		task.setPostContext(mRequest.toString());
		task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
			
			@Override
			public void onNetResult(int stateCode, Object... datas) {
				// Stays null for every state other than OK, including CANCEL, so the listener gets
				// a null Name along with the failing code.
				Name name=null;
				if(stateCode==NetStateCode.OK){
					NetAsyncTask task = (NetAsyncTask)datas[0];
					String recv = task.recvToString();
					recv = ThreeDes.decryptString(recv);
					
					try {
						name= JsonN.GetName(recv);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(mListener!=null){
					mListener.onUpdate(stateCode, name);
				}
			}
		});
		task.execute();
	}
	
}
