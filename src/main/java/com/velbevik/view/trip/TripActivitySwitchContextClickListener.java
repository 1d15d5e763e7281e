/*
 * Handles a click by passing both the stored activity and the stored Context to
 * TripActivitySwitchActivity.onOrderClicked, so the handler receives the context chosen when the
 * listener was built rather than the view's.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.view.View;

final class TripActivitySwitchContextClickListener implements View.OnClickListener {

    private final TripActivitySwitchActivity activity;
    private final Context context;

    public TripActivitySwitchContextClickListener(TripActivitySwitchActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        TripActivitySwitchActivity.onOrderClicked(activity, context);
    }
}
