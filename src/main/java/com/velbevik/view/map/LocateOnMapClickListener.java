/*
 * Forwards a click on any view it is attached to into LocateOnMapActivity.onCancelClicked, passing
 * the activity captured at construction.
 */
package com.velbevik.view.map;

import android.view.View;

final class LocateOnMapClickListener implements View.OnClickListener {

    private final LocateOnMapActivity activity;

    public LocateOnMapClickListener(LocateOnMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LocateOnMapActivity.onCancelClicked(this.activity);
    }
}
