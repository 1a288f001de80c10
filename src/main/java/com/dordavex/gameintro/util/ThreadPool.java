/*
 * Offers one process-wide cached thread pool; execute hands each task to it and returns without
 * waiting.
 */
package com.dordavex.gameintro.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 共享线程池（单例）
public class ThreadPool {

	private static volatile ThreadPool sInstance;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	private ThreadPool() {
	}

	public static ThreadPool getInstance() {
		// This is double-checked locking. volatile makes the published instance visible to other
		// threads, and the second check stops two threads that both passed the first check from
		// each creating an instance.
		if (sInstance == null) {
			synchronized (ThreadPool.class) {
				if (sInstance == null) {
					sInstance = new ThreadPool();
				}
			}
		}
		return sInstance;
	}

	public void execute(Runnable runnable) {
		mExecutor.execute(runnable);
	}
}
