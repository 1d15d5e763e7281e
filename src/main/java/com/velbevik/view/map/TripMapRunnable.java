/*
 * Defers a position selection: when run, it calls TripMapActivity.selectPosition with the activity
 * and position fixed at construction.
 */
package com.velbevik.view.map;

final class TripMapRunnable implements Runnable {

    private final TripMapActivity activity;
    private final int position;

    public TripMapRunnable(TripMapActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        TripMapActivity.selectPosition(this.activity, this.position);
    }
}
