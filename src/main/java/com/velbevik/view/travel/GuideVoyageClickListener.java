/*
 * Click listener that ignores the clicked view and calls GuideVoyageActivity.openTravelMenu for
 * the activity passed to its constructor.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideVoyageClickListener implements View.OnClickListener {
    private final GuideVoyageActivity activity;

    public GuideVoyageClickListener(GuideVoyageActivity guideVoyageActivity) {
        this.activity = guideVoyageActivity;
    }

    @Override
    public final void onClick(View view) {
        GuideVoyageActivity.openTravelMenu(activity);
    }
}
