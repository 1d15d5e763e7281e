package com.velbevik.view.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader that runs loadInBackground on every start. The loader's context is kept in
 * {@link #context} for the subclasses.
 */
public abstract class BaseAsyncLoader<T> extends AsyncTaskLoader<T> {

    protected final Context context;

    public BaseAsyncLoader(Context context) {
        super(context);
        this.context = getContext();
    }

    @Override
    public void onStartLoading() {
        forceLoad();
    }
}
