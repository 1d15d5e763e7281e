package com.velbevik.view.component;

/**
 * ImageLoader calls these for ImageViewWithCallBack views and ignores onLoadFailure's result.
 */
public abstract interface ImageLoadCallback {

    /**
     * Called when the image has been loaded.
     */
    public abstract void onLoadSuccess();

    /**
     * Called when the image could not be loaded.
     */
    public abstract boolean onLoadFailure();
}
