/*
 * Runs background tasks on one process-wide cached thread pool that a synchronized getInstance
 * creates on first use. Each task is wrapped so that any Throwable it throws is logged instead of
 * escaping on a pool thread.
 */
package com.gartaro.mingjiaonline_patient.util;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
	private static final String TAG = "ThreadPoolManager";
	private static ThreadPoolManager instance;
	/**
	 * The tests replace this field by reflection under the name pool to count or hold the app's
	 * tasks, so renaming it breaks them.
	 */
	private ExecutorService pool = Executors.newCachedThreadPool();

	public static synchronized ThreadPoolManager getInstance() {
		if (instance == null) {
			instance = new ThreadPoolManager();
		}
		return instance;
	}

	public void addTask(final Runnable task) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable e) {
					// 未捕获的异常会使进程退出
					Log.e(TAG, "task failed", e);
				}
			}
		});
	}
}
