/*
 * Runnable that GpsMapFragment posts with a one-second delay; running it reloads the marker data.
 */
package com.velbevik.view.fragment.map.google;

final class GpsRefreshRunnable implements Runnable {
    private final GpsMapFragment fragment;

    public GpsRefreshRunnable(GpsMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.loadDataAsync();
    }
}
