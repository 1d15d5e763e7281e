package com.velbevik.view.travel;

import android.view.View;

/**
 * Calls openContactMenu on the captured activity; the clicked view is ignored.
 */
final class GuideVoyageContactListener implements View.OnClickListener {
    private final GuideVoyageActivity activity;

    public GuideVoyageContactListener(GuideVoyageActivity guideVoyageActivity) {
        this.activity = guideVoyageActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.openContactMenu();
    }
}
