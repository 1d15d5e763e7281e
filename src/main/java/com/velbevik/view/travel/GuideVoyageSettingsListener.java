package com.velbevik.view.travel;

import android.view.View;

/**
 * Forwards the click to the captured GuideVoyageActivity; the clicked view is ignored.
 */
final class GuideVoyageSettingsListener implements View.OnClickListener {
    private final GuideVoyageActivity activity;

    public GuideVoyageSettingsListener(GuideVoyageActivity guideVoyageActivity) {
        this.activity = guideVoyageActivity;
    }

    @Override
    public final void onClick(View view) {
        GuideVoyageActivity.openSettings(activity);
    }
}
