/*
 * A task queue that owns one AbHttpClient.ResponderHandler; setAbHttpResponseListener installs a
 * listener on it and getResponderHandler hands out that same instance.
 */
package com.acme.timebox.ab.dataloader;

import com.acme.timebox.ab.http.AbHttpClient;
import com.acme.timebox.ab.http.AbHttpResponseListener;
import com.acme.timebox.ab.task.thread.AbTaskQueue;

/**
 * 图片上传队列
 */
public class UploadTaskQueue extends AbTaskQueue {
    /** 网络请求处理句柄 */
    private AbHttpClient.ResponderHandler mResponderHandler = new AbHttpClient.ResponderHandler();
  
    
    /**
     * 设置网络请求处理监听器
     * @param abHttpResponseListener
     */
    public void setAbHttpResponseListener(AbHttpResponseListener abHttpResponseListener)
    {
        // Replaces the listener on the existing handler; the handler itself is created once per
        // queue.
        this.mResponderHandler.setHttpResponseListener(abHttpResponseListener);
    }
    
    
    public AbHttpClient.ResponderHandler getResponderHandler() {
		return mResponderHandler;
	}
}
