package com.velbevik.view.fragment.travel;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh for TripListFragment. It is attached in onViewCreated, where both view fields
 * are set.
 */
final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final TripListFragment f;

    public RefreshListener(TripListFragment fragment) {
        f = fragment;
    }

    @Override
    public final void onRefresh() {
        // Hides the empty view so it does not show during the refresh.
        f.recyclerView.hideEmptyView();
        f.swipeRefresh.setRefreshing(true);
        f.requestParentRefresh();
    }
}
