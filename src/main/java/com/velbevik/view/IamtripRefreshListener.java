/*
 * Holds the activity it was built for, so each pull on that screen's refresh layout triggers the
 * same activity's refresh; the listener keeps no state of its own.
 */
package com.velbevik.view;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Passes a swipe-to-refresh to GuideIAMtripActivity.refreshGuides.
 */
final class IamtripRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final GuideIAMtripActivity activity;

    public IamtripRefreshListener(GuideIAMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        activity.refreshGuides();
    }
}
