/*
 * Handles the pull-to-refresh gesture for ApprovalTravelFragment: it hides the empty view, keeps
 * the spinner showing and asks the fragment's host to reload the trips.
 */
package com.velbevik.view.fragment.travel;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Listener to refresh the list data
 */
final class ApprovalRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final ApprovalTravelFragment fragment;

    public ApprovalRefreshListener(ApprovalTravelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.recyclerView.hideEmptyView();
        fragment.refreshLayout.setRefreshing(true);
        fragment.notifyParentRefresh();
    }
}
