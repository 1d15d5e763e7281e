/*
 * Gates pull-to-refresh. Without internet, or without stored login data, it stops the spinner and
 * returns, opening the login dialog in the second case. Otherwise ConnectionCheckTask decides
 * between publishing and reloading.
 */
package com.velbevik.view.fragment.journal.list;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.background.AsyncRunner;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.auth.LoginSelectionDialog;
import com.tahiti.R;

final class SwipeRefreshAdapter implements SwipeRefreshLayout.OnRefreshListener {

    private final JournalListFragment fragment;

    public SwipeRefreshAdapter(JournalListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        // Each early exit stops the spinner, since the layout starts it when the gesture triggers.
        if (!((BaseMtripActivity) fragment.getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
            fragment.swipeRefresh.setRefreshing(false);
            return;
        }
        if (!AppSettings.hasLoginData(fragment.getContext())) {
            fragment.swipeRefresh.setRefreshing(false);
            LoginSelectionDialog.open(53, 53, fragment.getFragmentManagerOrNull());
            return;
        }
        // The journal-data check runs off the main thread; its onResult finishes the refresh.
        AsyncRunner.runInBackground(new ConnectionCheckTask(fragment));
    }
}
