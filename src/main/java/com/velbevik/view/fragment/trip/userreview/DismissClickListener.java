package com.velbevik.view.fragment.trip.userreview;

import android.view.View;

/**
 * Closes the rating dialog without saving.
 */
final class DismissClickListener implements View.OnClickListener {
    private final RateReviewDialog dialog;

    DismissClickListener(RateReviewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
