package com.velbevik.view;

import android.view.View;

/**
 * Passes any click to GuideAdsActivity.openAdLink for the held activity.
 */
final class AdPictureClickListener implements View.OnClickListener {
    private final GuideAdsActivity activity;

    public AdPictureClickListener(GuideAdsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideAdsActivity.openAdLink(this.activity);
    }
}
