/*
 * Forwards each click on the view it is attached to into LoadTripActivity.refreshTripLoader,
 * passing the activity given at construction.
 */
package com.velbevik.view.trip;

import android.view.View;

final class LoadTripClickListener implements View.OnClickListener {

    private final LoadTripActivity activity;

    public LoadTripClickListener(LoadTripActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LoadTripActivity.refreshTripLoader(activity);
    }
}
