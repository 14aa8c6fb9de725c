/*
 * A thread, started by its own constructor, that takes items in FIFO order from a list guarded by
 * this object's monitor: execute appends and notifies, and nextTaskItem waits while the list is
 * empty. For each item the queue thread calls getList, getObject or get, depending on the listener
 * type, and stores the result on the item. It then posts the item to a static main-looper handler,
 * which calls the matching update. cancel sets a volatile quit flag and wakes the thread; items
 * still waiting are dropped.
 */
package com.acme.timebox.ab.task.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.acme.timebox.ab.task.AbTaskItem;
import com.acme.timebox.ab.task.AbTaskListListener;
import com.acme.timebox.ab.task.AbTaskListener;
import com.acme.timebox.ab.task.AbTaskObjectListener;
import com.acme.timebox.ab.util.AbLogUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * 任务队列线程: 按加入顺序逐个执行任务, 在本线程调用监听器的get/getObject/getList,
 * 然后在主线程调用update.
 */
public class AbTaskQueue extends Thread {

	/** 在主线程执行update */
	private static final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			AbTaskItem item = (AbTaskItem) msg.obj;
			AbTaskListener listener = item.getListener();
			// Same type checks in the same order as run(), so update gets the result that run
			// stored for that listener type.
			if (listener instanceof AbTaskListListener) {
				((AbTaskListListener) listener).update((List<?>) item.getResult());
			} else if (listener instanceof AbTaskObjectListener) {
				((AbTaskObjectListener) listener).update(item.getResult());
			} else {
				listener.update();
			}
		}
	};

	/** 等待执行的任务 */
	private final LinkedList<AbTaskItem> mAbTaskItemList = new LinkedList<AbTaskItem>();

	private volatile boolean mQuit = false;

	public static AbTaskQueue newInstance() {
		return new AbTaskQueue();
	}

	/**
	 * 创建并启动队列线程.
	 */
	public AbTaskQueue() {
		// Because the constructor starts the thread, a queue made by new or newInstance is already
		// running and waiting for items.
		start();
	}

	/**
	 * 加入一个任务.
	 */
	public synchronized void execute(AbTaskItem item) {
		mAbTaskItemList.add(item);
		notify();
	}

	public synchronized int getTaskItemListSize() {
		return mAbTaskItemList.size();
	}

	private synchronized AbTaskItem nextTaskItem() throws InterruptedException {
		// The condition is rechecked after every wake-up, covering spurious wake-ups and cancel's
		// notify; once quit is set it returns null even if items remain.
		while (mAbTaskItemList.isEmpty() && !mQuit) {
			wait();
		}
		return mQuit ? null : mAbTaskItemList.remove(0);
	}

	@Override
	public void run() {
		while (!mQuit) {
			AbTaskItem item;
			try {
				item = nextTaskItem();
			} catch (InterruptedException e) {
				AbLogUtil.e("AbTaskQueue", "thread interrupted!");
				continue;
			}
			// null only comes back after cancel; items without a listener are skipped with no
			// callback.
			if (item == null || item.getListener() == null) {
				continue;
			}
			try {
				AbTaskListener listener = item.getListener();
				if (listener instanceof AbTaskListListener) {
					item.setResult(((AbTaskListListener) listener).getList());
				} else if (listener instanceof AbTaskObjectListener) {
					Object result = ((AbTaskObjectListener) listener).getObject();
					item.setResult(result);
				} else {
					listener.get();
				}
				// Posted only when the background call returns normally; if it throws, the
				// exception is printed and no update runs for that item.
				mHandler.sendMessage(mHandler.obtainMessage(0, item));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Drops whatever was still queued, or was added after cancel, once the loop has ended.
		synchronized (this) {
			mAbTaskItemList.clear();
		}
	}

	/**
	 * 停止队列, 未执行的任务丢弃.
	 *
	 * @param interrupt 是否中断线程(正在执行的任务)
	 */
	public void cancel(boolean interrupt) {
		mQuit = true;
		synchronized (this) {
			notify();
		}
		if (interrupt) {
			interrupt();
		}
	}
}
