/*
 * Holds one process-wide cached thread pool whose threads are named "AbThread #1", "AbThread #2"
 * and so on; AbHttpUtil runs its asynchronous requests on it.
 */
package com.acme.timebox.ab.task.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 公用线程池.
 */
public class AbThreadFactory {

	private static final ThreadFactory mThreadFactory = new ThreadFactory() {
		// An AtomicInteger keeps the numbers distinct when threads are created at the same time.
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "AbThread #" + mCount.getAndIncrement());
		}
	};

	/** 按需创建线程, 空闲线程被复用 (队列类的任务会长期占用一个线程) */
	private static final ExecutorService mExecutorService = Executors.newCachedThreadPool(mThreadFactory);

	public static ExecutorService getExecutorService() {
		return mExecutorService;
	}
}
