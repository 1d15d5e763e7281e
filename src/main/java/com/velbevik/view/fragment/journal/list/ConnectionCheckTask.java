/*
 * Runs after a pull-to-refresh has passed the internet and login checks in SwipeRefreshAdapter. It
 * asks in the background whether journal data exists, then either stops the spinner and offers
 * publishing, or reloads the list.
 */
package com.velbevik.view.fragment.journal.list;

import com.velbevik.background.BackgroundTask;
import com.velbevik.poi.Journal;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.journal.list.dialog.PublishJournalDialog;
import com.tahiti.R;

final class ConnectionCheckTask extends BackgroundTask {

    final JournalListFragment fragment;

    ConnectionCheckTask(JournalListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object compute() throws Exception {
        return Journal.hasJournalData(fragment.getContext());
    }

    @Override
    public void onResult(Object result) {
        // No journal data means there is nothing to publish yet, so the spinner stops and the
        // publish dialog is shown instead of loading.
        if (!((Boolean) result)) {
            fragment.swipeRefresh.setRefreshing(false);
            PublishJournalDialog.showPublishDialog(fragment.getChildFragmentManager());
        } else {
            // Connectivity is checked again once the background query is done; a failed check only
            // stops the spinner and skips loadData.
            if (!((BaseMtripActivity) fragment.getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                if (fragment.swipeRefresh != null) {
                    fragment.swipeRefresh.setRefreshing(false);
                }
                return;
            }
            fragment.loadData();
        }
    }
}
