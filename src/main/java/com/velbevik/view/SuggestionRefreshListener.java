/*
 * Each swipe-to-refresh is sent to the static syncIfConnected with the activity captured when the
 * listener was built; any connectivity check happens there, not in the listener.
 */
package com.velbevik.view;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Passes a swipe-to-refresh to SuggestedItineraryActivity.syncIfConnected.
 */
final class SuggestionRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SuggestedItineraryActivity activity;

    public SuggestionRefreshListener(SuggestedItineraryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        SuggestedItineraryActivity.syncIfConnected(activity);
    }
}
