package com.velbevik.view.tasks;

import com.velbevik.view.task.BackgroundTask;

/**
 * A background task whose work is done in {@link #doInBackground2} and whose untyped result is
 * handed to onPostExecute on the UI thread.
 */
public abstract class UiAsyncTask<Params, Progress, Result> extends BackgroundTask<Params, Progress, Object> {

    protected final Object doInBackground() {
        return doInBackground2();
    }

    /**
     * Runs on a background thread; the value returned is passed to onPostExecute.
     */
    public abstract Object doInBackground2();
}
