/*
 * Swipe-to-refresh listener: each pull on the SwipeRefreshLayout calls
 * GuideVoyageActivity.refreshVoyage with the activity given at construction.
 */
package com.velbevik.view.travel;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class GuideVoyageRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final GuideVoyageActivity activity;

    public GuideVoyageRefreshListener(GuideVoyageActivity guideVoyageActivity) {
        this.activity = guideVoyageActivity;
    }

    @Override
    public final void onRefresh() {
        GuideVoyageActivity.refreshVoyage(activity);
    }
}
