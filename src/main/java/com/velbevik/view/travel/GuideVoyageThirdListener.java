package com.velbevik.view.travel;

import android.view.View;

/**
 * Calls onThirdActionClick on the captured activity; the clicked view is ignored.
 */
final class GuideVoyageThirdListener implements View.OnClickListener {
    private final GuideVoyageActivity activity;

    public GuideVoyageThirdListener(GuideVoyageActivity guideVoyageActivity) {
        this.activity = guideVoyageActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.onThirdActionClick();
    }
}
