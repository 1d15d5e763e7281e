/*
 * Base for work run by AsyncRunner: compute produces the result on a worker thread, and onResult
 * receives it afterwards on the main thread.
 */
package com.velbevik.background;

import java.util.ArrayList;

public abstract class BackgroundTask<Result> {

	private ArrayList<Object[]> pendingArgs;

	
	protected abstract Result compute() throws Exception;

	public void onResult(Result result) {
	}
		
	protected void onProgress(Object... params) {
	}
	
	public void onPrepare() {
	}
	
	public final void replayArgs()  {
		if (pendingArgs == null)
			return;
		for (Object[] args : pendingArgs) {
			onProgress(args);
		}
	}
	
	/**
	 * Arguments stay buffered until ResultPoster calls replayArgs just before onResult.
	 */
	protected final void queueArgs(Object... args) {
		if (pendingArgs == null)
			pendingArgs = new ArrayList<Object[]>();
		pendingArgs.add(args);
	}
	
}
