package com.velbevik.view;

import android.view.View;

/**
 * Passes any click to GuideAdsActivity.closeAd for the held activity.
 */
final class CloseAdClickListener implements View.OnClickListener {
    private final GuideAdsActivity activity;

    public CloseAdClickListener(GuideAdsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideAdsActivity.closeAd(this.activity);
    }
}
