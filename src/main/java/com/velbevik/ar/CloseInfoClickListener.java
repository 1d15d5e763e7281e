package com.velbevik.ar;

import android.view.View;

/**
 * Forwards a click to the activity's hideInfo. Holds the activity it was built with.
 */
final class CloseInfoClickListener implements View.OnClickListener {

    private final AugmentedRealityActivity activity;

    public CloseInfoClickListener(AugmentedRealityActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.hideInfo();
    }
}
