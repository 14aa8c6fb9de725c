/*
 * Sends the footprint query to the app server and reports the parsed result to a single listener.
 * Callers get a manager from CreateInstance, adjust the request through getRequest or replace it,
 * set a listener, and then call start. The request is serialized once when start runs, so later
 * changes to it do not reach the server. When the async result arrives, the reply is decrypted,
 * parsed into a Foot, and passed to onUpdate together with the status code.
 */
package com.acme.timebox.myfootmark;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;

public class FootmarkManager {

    public interface OnFootmarkListener {
        void onUpdate(int stateCode, Object... data);
    }

    private static FootmarkManager instance;

    private OnFootmarkListener mListener;

    private FootmarkRequest mRequest = new FootmarkRequest();

    public void setListener(OnFootmarkListener listener) {
        mListener = listener;
    }


    public FootmarkRequest getRequest() {
        return mRequest;
    }

    public void setRequest(FootmarkRequest request) {
        mRequest = request;
    }

    private FootmarkManager() {

    }

    public static FootmarkManager CreateInstance() {
        return new FootmarkManager();
    }


    public void start() {
        NetAsyncTask task = new NetAsyncTask(NetConfig.APP_URL);
        task.setPostContext(mRequest.toString());

        task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
            @Override
            public void onNetResult(int stateCode, Object... data) {
                // Stays null unless the status is 200, so listeners must handle a null Foot for
                // every other status.
                Foot foot=null;
                if (stateCode == 200) {

                    NetAsyncTask task = (NetAsyncTask) data[0];
                    String recv = task.recvToString();
                    recv = ThreeDes.decryptString(recv);
					/* 通过用json解析数据 */

                    try {
						/* 通过调用JsonOB类取出json中的数据得到Foot实体类 */
                    	
                        foot = JsonOB.getFootmark(recv);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                // 调用 监听者 的 监听代码
                if (mListener != null) {
                    mListener.onUpdate(stateCode, foot);
                }
            }
        });

        task.execute();
    }
}
