/*
 * Click listener that ignores the clicked view and calls GuideLoadVoyageActivity.openSettings with
 * the activity given at construction.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideLoadClickListener implements View.OnClickListener {
    private final GuideLoadVoyageActivity activity;

    public GuideLoadClickListener(GuideLoadVoyageActivity guideLoadVoyageActivity) {
        this.activity = guideLoadVoyageActivity;
    }

    @Override
    public final void onClick(View view) {
        GuideLoadVoyageActivity.openSettings(activity);
    }
}
