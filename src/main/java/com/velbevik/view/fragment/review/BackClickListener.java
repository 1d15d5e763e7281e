/*
 * Click handler that closes the rating screen through RateReviewFragment.dismissSelf, dismissing
 * its hosting dialog or exiting the activity flow.
 */
package com.velbevik.view.fragment.review;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    private final RateReviewFragment fragment;

    public BackClickListener(final RateReviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        fragment.dismissSelf();
    }
}
