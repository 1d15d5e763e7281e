/*
 * Click listener holding a BaseTripMapActivity; each click on its view calls that activity's
 * openTripSwitch.
 */
package com.velbevik.view.map;

import android.view.View;

final class TripMapClickListener implements View.OnClickListener {

    private final BaseTripMapActivity activity;

    public TripMapClickListener(BaseTripMapActivity tripRouteMapActivity) {
        this.activity = tripRouteMapActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.openTripSwitch();
    }
}
