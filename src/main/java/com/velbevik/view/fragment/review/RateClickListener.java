/*
 * Click handler for the skip-line button on the review list. It calls
 * CameraFragment.showPoiWithShare with the fixed id 161000 and the poi type id that LoadReviewTask
 * stored, which is still 0 until that load has run.
 */
package com.velbevik.view.fragment.review;

import android.view.View;

import com.velbevik.view.fragment.poi.CameraFragment;

final class RateClickListener implements View.OnClickListener {
    private final ReviewListFragment fragment;

    public RateClickListener(final ReviewListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        final int ID_RATE_REVIEW = 161000;
        CameraFragment.showPoiWithShare(ID_RATE_REVIEW, -1, -1, 0, fragment.poiTypeId, -1, fragment.getChildFragmentManager());
    }
}
