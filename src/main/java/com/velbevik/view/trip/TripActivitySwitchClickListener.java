/*
 * Handles a click by calling TripActivitySwitchActivity.openMapSwitch on the activity captured at
 * construction; the clicked view itself is ignored.
 */
package com.velbevik.view.trip;

import android.view.View;

final class TripActivitySwitchClickListener implements View.OnClickListener {

    private final TripActivitySwitchActivity activity;

    public TripActivitySwitchClickListener(TripActivitySwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TripActivitySwitchActivity.openMapSwitch(activity);
    }
}
