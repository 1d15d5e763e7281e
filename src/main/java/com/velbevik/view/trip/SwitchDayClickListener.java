/*
 * Forwards each click on the view it is attached to to
 * TripActivitySwitchActivity.showSwitchDayDialog, passing the activity given at construction.
 */
package com.velbevik.view.trip;

import android.view.View;

final class SwitchDayClickListener implements View.OnClickListener {

    private final TripActivitySwitchActivity activity;

    public SwitchDayClickListener(TripActivitySwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TripActivitySwitchActivity.showSwitchDayDialog(activity);
    }
}
