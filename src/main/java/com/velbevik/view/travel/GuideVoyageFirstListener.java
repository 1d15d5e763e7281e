package com.velbevik.view.travel;

import android.view.View;

/**
 * Calls onFirstActionClick on the captured activity; the clicked view is ignored.
 */
final class GuideVoyageFirstListener implements View.OnClickListener {
    private final GuideVoyageActivity activity;

    public GuideVoyageFirstListener(GuideVoyageActivity guideVoyageActivity) {
        this.activity = guideVoyageActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.onFirstActionClick();
    }
}
