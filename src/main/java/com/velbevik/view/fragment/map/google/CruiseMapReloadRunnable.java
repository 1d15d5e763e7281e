/*
 * Runnable that CruiseMapFragment posts with a one-second delay; running it reloads the cruise
 * data.
 */
package com.velbevik.view.fragment.map.google;

final class CruiseMapReloadRunnable implements Runnable {
    private final CruiseMapFragment fragment;

    public CruiseMapReloadRunnable(CruiseMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.loadDataAsync();
    }
}
