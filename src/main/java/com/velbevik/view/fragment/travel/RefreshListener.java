/*
 * Pull-to-refresh callback for TripListFragment: a swipe hides the list's empty view, keeps the
 * spinner showing and asks the fragment's host to load trips again.
 */
package com.velbevik.view.fragment.travel;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final TripListFragment fragment;

    public RefreshListener(TripListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRefresh() {
        fragment.recyclerView.hideEmptyView();
        fragment.swipeRefresh.setRefreshing(true);
        fragment.requestParentRefresh();
    }
}
