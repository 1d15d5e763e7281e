/*
 * Calls TripGeniusActivity.access$6000 with the activity stored at construction each time it runs.
 */
package com.velbevik.view.trip;

final class TripGeniusFirstRunnable implements Runnable {

    private final TripGeniusActivity activity;

    public TripGeniusFirstRunnable(TripGeniusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        TripGeniusActivity.access$6000(activity);
    }
}
