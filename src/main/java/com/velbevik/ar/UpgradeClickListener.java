package com.velbevik.ar;

import android.view.View;

/**
 * Forwards a click to the activity's onUpgradeClicked. Holds the activity it was built with.
 */
final class UpgradeClickListener implements View.OnClickListener {

    private final AugmentedRealityActivity activity;

    public UpgradeClickListener(AugmentedRealityActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onUpgradeClicked();
    }
}
