package com.velbevik.ar;

import android.view.View;

/**
 * Forwards a click to the activity's exitFlow. Holds the activity it was built with.
 */
final class CancelClickListener implements View.OnClickListener {

    private final AugmentedRealityActivity activity;

    public CancelClickListener(AugmentedRealityActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.exitFlow();
    }
}
