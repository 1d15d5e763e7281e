/*
 * Runs BackgroundTask work off the main thread on one of two single-thread executors and delivers
 * results back on the main looper. Every entry point calls onPrepare on the caller's thread, then
 * queues a TaskWorker that computes and posts a ResultPoster through mainHandler. Tasks on the
 * same executor run one at a time, in the order they were submitted.
 */
package com.velbevik.background;

import android.os.Handler;
import android.os.Looper;

import com.velbevik.tools.ExceptionReporter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncRunner {
	
	private static AsyncRunner instance;
	/**
	 * Package-visible so TaskWorker can post results to the main thread.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final ExecutorService priorityExecutor = Executors.newSingleThreadExecutor();
	
	private AsyncRunner() {
		
	}

	public static <R> void runInBackground(BackgroundTask<R> task) {
		getInstance().dispatch(task);
	}
	
	private <R> void dispatch(BackgroundTask<R> task) {
		submit(executor, task);
	}

	private static AsyncRunner getInstance() {
		if (instance == null)
			instance = new AsyncRunner();
		return instance;
	}

	private <R> void submit(ExecutorService executorService, BackgroundTask<R> task) {
		// A failing onPrepare is only logged, and the task is still queued.
		try {
			task.onPrepare();
		} catch (Exception cause) {
			ExceptionReporter.logException(cause, false);
		}
		executorService.execute(new TaskWorker(this, task, executorService));
	}

	public static <R> void runOnPriorityExecutor(BackgroundTask<R> task) {
		AsyncRunner instance = getInstance();
		instance.submit(instance.priorityExecutor, task);
	}
	
	public static <R> void execute(BackgroundTask<R> task) {
		getInstance().dispatch(task);
	}

	public static <R> void runTask(BackgroundTask<R> task) {
		getInstance().dispatch(task);
	}
	
	public static <R> void runInPriorityBackground(BackgroundTask<R> task) {
		getInstance().dispatch(task);
	}
}
