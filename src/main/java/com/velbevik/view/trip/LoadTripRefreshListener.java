/*
 * Answers a swipe-to-refresh gesture by calling LoadTripActivity.restartTripLoader with the stored
 * activity, while the click listener calls refreshTripLoader instead.
 */
package com.velbevik.view.trip;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class LoadTripRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final LoadTripActivity activity;

    public LoadTripRefreshListener(LoadTripActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        LoadTripActivity.restartTripLoader(activity);
    }
}
