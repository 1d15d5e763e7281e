/*
 * Runs on the main thread after TaskWorker posts it. It replays queued progress arguments, then
 * hands the result to onResult, logging any exception instead of letting it reach the looper.
 */
package com.velbevik.background;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Placeholder;

final class ResultPoster implements Runnable {
	private final BackgroundTask task;
	private final Object result;
	@SuppressWarnings("rawtypes")
	private final Placeholder callback = null;

	public ResultPoster(BackgroundTask task, Object result) {
		this.task = task;
		this.result = result;
	}

	@SuppressWarnings("unchecked")
	public final void run() {
		try {
			task.replayArgs();
			task.onResult(result);
		} catch (Exception cause) {
			ExceptionReporter.logException(cause, false);
		}
	}
}
