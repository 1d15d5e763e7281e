package com.velbevik.view.task;

/**
 * BackgroundTask that publishes its results in steps: each publishProgress call passes an action
 * code and its values to onProgressUpdate, and the final result is an Object.
 */
@SuppressWarnings("rawtypes")
public abstract class ProgressTask extends BackgroundTask {
}
