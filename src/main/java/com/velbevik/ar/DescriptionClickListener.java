package com.velbevik.ar;

import android.view.View;

/**
 * Forwards a click to the activity's toggleDescription. Holds the activity it was built with.
 */
final class DescriptionClickListener implements View.OnClickListener {

    private final AugmentedRealityActivity activity;

    public DescriptionClickListener(AugmentedRealityActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.toggleDescription();
    }
}
