/*
 * Calls TripGeniusActivity.access$6100 with the stored activity when run; it differs from
 * TripGeniusFirstRunnable only in the method it calls.
 */
package com.velbevik.view.trip;

final class TripGeniusSecondRunnable implements Runnable {

    private final TripGeniusActivity activity;

    public TripGeniusSecondRunnable(TripGeniusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        TripGeniusActivity.access$6100(activity);
    }
}
