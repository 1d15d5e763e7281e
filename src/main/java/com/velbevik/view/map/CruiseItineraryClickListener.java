/*
 * Click listener that holds one CruiseItineraryMapActivity and, on any click of the view it is
 * attached to, calls that activity's exitFlow.
 */
package com.velbevik.view.map;

import android.view.View;

final class CruiseItineraryClickListener implements View.OnClickListener {

    private final CruiseItineraryMapActivity activity;

    public CruiseItineraryClickListener(CruiseItineraryMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.exitFlow();
    }
}
