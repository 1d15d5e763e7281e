/*
 * Runs a BackgroundTask's compute on its executor thread and posts a ResultPoster to the main
 * handler. If compute throws, the exception is logged and null is delivered as the result.
 */
package com.velbevik.background;

import com.velbevik.tools.ExceptionReporter;

import java.util.concurrent.ExecutorService;

final class TaskWorker implements Runnable {
	private final AsyncRunner runner;
	private final BackgroundTask task;
	private final ExecutorService executor;

	public TaskWorker(AsyncRunner queue, BackgroundTask task, ExecutorService executorService) {
		this.runner = queue;
		this.task = task;
		this.executor = executorService;
	}

	public final void run() {
		Object result = null;
		try {
			result = task.compute();
		} catch (Exception cause) {
			ExceptionReporter.logException(cause, false);
			result = null;
		} finally {
			// Skipped once the executor is shut down, so no callback runs after that.
			if (!executor.isShutdown() && !executor.isTerminated())
				runner.mainHandler.post(new ResultPoster(task, result));
		}

	}
}
