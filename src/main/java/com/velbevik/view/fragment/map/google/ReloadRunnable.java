/*
 * Triggers an asynchronous marker reload on the fragment; initLocationListener posts it with a
 * one-second delay.
 */
package com.velbevik.view.fragment.map.google;

final class ReloadRunnable implements Runnable {
    private final AbstractGoogleMapFragment fragment;

    public ReloadRunnable(AbstractGoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.loadDataAsync();
    }
}
