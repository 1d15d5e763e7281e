/*
 * Click handler shared by the write and edit review buttons: it opens the rating dialog for the
 * list's poi, passing false so saving does not open a second list.
 */
package com.velbevik.view.fragment.review;

import android.view.View;

final class ReviewEditClickListener implements View.OnClickListener {

    private final ReviewListFragment fragment;

    public ReviewEditClickListener(final ReviewListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        RateReviewDialog.showRateReview(fragment.getChildFragmentManager(), fragment.poiId, false);
    }
}
