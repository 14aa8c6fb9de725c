/*
 * Queues GPS fixes from any thread and sends them one by one to a GoManager on a single background
 * worker. The only instance is created by newInstance, and the constructor itself submits the
 * instance to the shared executor, so it runs without start(). execute appends fixes under the
 * object's monitor and notifies. run takes the head fix, wraps its longitude, latitude and time in
 * one-element lists and calls sendGps, then waits while the list is empty. cancel sets the quit
 * flag, optionally wakes the worker, and clears the singleton.
 */
package com.acme.timebox.ab.dataloader;

import android.content.Context;

import com.acme.timebox.ab.task.thread.AbThreadFactory;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.go.GoManager;
import com.amap.api.location.AMapLocation;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * 任务队列类
 * 
 * A FIFO queue of tasks to run on a single background thread.
 * <li>可以用execute(ArrayList&lt;AMapLocation&gt; locList)方法来添加任务.
 */
public class UploadGpsTaskQueue extends Thread {

	
	/**
	 * Volatile so the double-checked locking in newInstance publishes a fully built instance;
	 * cancel resets it so the next newInstance builds a new worker.
	 */
	private static volatile UploadGpsTaskQueue mUploadGpsTaskQueue = null;
	// FIFO queue
	private ArrayList<AMapLocation> mLocList = null;
	/**
	 * Reused per fix and touched only by the worker thread, so each sendGps call carries a single
	 * point.
	 */
	ArrayList<Double> mGdgpsx = null;
	ArrayList<Double> mGdgpsy = null;
	ArrayList<Long> mGpstime = null;
	private boolean mQuit = false;

	private GoManager mGoManager = null;
	private Context mContext = null;

	private UploadGpsTaskQueue(Context context,GoManager goManager) {
		this.mContext = context;
		this.mQuit = false;
		setGomanager(goManager);
		
		this.mLocList = new ArrayList<AMapLocation>();
		mGdgpsx = new ArrayList<Double>();
        mGdgpsy = new ArrayList<Double>();
        mGpstime = new ArrayList<Long>();
		
		//加入到线程
        Executor mExecutorService = AbThreadFactory.getExecutorService();
		mExecutorService.execute(this);
	}
	
	/**
	 * Once an instance exists, the context and manager passed here are ignored; use setGomanager
	 * to change the manager.
	 */
	public static UploadGpsTaskQueue newInstance(final Context context,GoManager goManager){
		if(mUploadGpsTaskQueue == null){
			synchronized(UploadGpsTaskQueue.class){
				if(mUploadGpsTaskQueue == null){
					mUploadGpsTaskQueue = new UploadGpsTaskQueue(context,goManager);
				}
			}
		}
		return mUploadGpsTaskQueue;
	}
	
	public void setGomanager(GoManager goManager){
		this.mGoManager = goManager;
	}
	
	public void execute(ArrayList<AMapLocation> locList){
		addTaskItem(locList);
	}
	
	/**
	 * 同步添加任务到队列 
	 * @param locList
	 */
	private synchronized void addTaskItem(ArrayList<AMapLocation> locList){	
		this.mLocList.addAll(locList);
		// Wakes the worker if it is blocked in wait() on this same monitor.
		notify(); // wake up of wait()
	}
	
	public void run() {
		// Stop when cancelled
		while(!mQuit){
			try{
				while(mLocList.size() > 0){
					AMapLocation item;
					synchronized (this) {
						// The removal is done under the monitor because addTaskItem appends to the
						// same list from other threads.
						item = mLocList.remove(0);
					}
					try {
						mGdgpsx.clear();
                        mGdgpsy.clear();
                        mGpstime.clear();
                        mGdgpsx.add(item.getLongitude());
                        mGdgpsy.add(item.getLatitude());
                        mGpstime.add(item.getTime());
                        
                        // With no manager set, the fix is dropped rather than requeued.
                        if(mGoManager!=null){
                            mGoManager.sendGps(mGdgpsx, mGdgpsy, mGpstime);
                        }
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Quit is checked after every fix, so fixes still queued are discarded instead
					// of sent.
					if(mQuit){
						mLocList.clear();
						mGdgpsx.clear();
                        mGdgpsy.clear();
                        mGpstime.clear();
						return;
					}
				}		
			    if (mLocList.size() <= 0) {	
					synchronized (this) {// 队列中没有元素，则任务线程阻塞
						try {
							// The size is rechecked under the lock, so a fix added between the
							// unlocked check and wait() is not missed.
							if (mLocList.size() <= 0)
								wait();// thread wait or sleep
						} catch (InterruptedException e) {
							AbLogUtil.e("UploadGpsTaskQueue", "InterruptedException");
							e.printStackTrace();
							// An interrupt without quit set just loops back and drains or waits
							// again.
							if(mQuit){
								mLocList.clear();
								mGdgpsx.clear();
		                        mGdgpsy.clear();
		                        mGpstime.clear();
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 释放资源 
	 */
	public void cancel(boolean shutdown) {
		try{
			this.mQuit = true;
			// Without shutdown, a worker already blocked in wait() stays blocked until the next
			// execute notifies it.
			if(shutdown){
				synchronized (this) {
					notify(); // wake up of wait()
				}
			}
			mUploadGpsTaskQueue = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
