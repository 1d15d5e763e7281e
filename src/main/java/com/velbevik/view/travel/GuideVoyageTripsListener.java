package com.velbevik.view.travel;

import android.view.View;

/**
 * Calls openMyTrips on the captured activity; the clicked view is ignored.
 */
final class GuideVoyageTripsListener implements View.OnClickListener {
    private final GuideVoyageActivity activity;

    public GuideVoyageTripsListener(GuideVoyageActivity guideVoyageActivity) {
        this.activity = guideVoyageActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.openMyTrips();
    }
}
