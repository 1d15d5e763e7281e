/*
 * Turns a click into a call to TripGeniusActivity.access$6200 with the activity captured at
 * construction, ignoring the clicked view.
 */
package com.velbevik.view.trip;

import android.view.View;

final class TripGeniusClickListener implements View.OnClickListener {

    private final TripGeniusActivity activity;

    public TripGeniusClickListener(TripGeniusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TripGeniusActivity.access$6200(activity);
    }
}
