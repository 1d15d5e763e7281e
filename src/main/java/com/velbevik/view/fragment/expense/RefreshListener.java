package com.velbevik.view.fragment.expense;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Passes a swipe-to-refresh gesture on to the fragment's onEditFinished, which syncs and reloads.
 */
final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final ExpenseListFragment dialog;

    public RefreshListener(ExpenseListFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onRefresh() {
        dialog.onEditFinished();
    }
}
