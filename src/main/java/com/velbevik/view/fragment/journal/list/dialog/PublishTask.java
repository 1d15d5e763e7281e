/*
 * Renames the main journal in the background, using the title field's text. Back on the UI thread
 * it does more only when the result is not null and the hosting BaseMtripActivity's checkInternet
 * passes. In that case it notifies a PublishListener, dismisses the dialog and logs a publish_item
 * analytics event with item_category journal.
 */
package com.velbevik.view.fragment.journal.list.dialog;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

final class PublishTask extends BackgroundTask {

    final PublishJournalDialog dialog;

    PublishTask(PublishJournalDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onResult(Object result) {
        // When the activity is gone, the rename returned null, or checkInternet fails, the dialog
        // is simply left open.
        if (!dialog.isActivityGone()) {
            if (result != null) {
                if (((BaseMtripActivity) dialog.getActivity())
                                .checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                    // The parent fragment wins: the activity is notified only when the parent
                    // fragment does not implement PublishListener.
                    if (dialog.getParentFragment() instanceof PublishJournalDialog.PublishListener) {
                        ((PublishJournalDialog.PublishListener) dialog.getParentFragment()).onPublished();
                    } else if (dialog.getActivity() instanceof PublishJournalDialog.PublishListener) {
                        ((PublishJournalDialog.PublishListener) dialog.getActivity()).onPublished();
                    }
                    dialog.dismiss();
                    AnalyticsHelper.logEvent2(dialog.getContext(), "publish_item", new BundleBuilder().putString("item_category", "journal").bundle);
                }
            }
        }
    }

    @Override
    public Object compute() throws Exception {
        // Reads the title text here, off the UI thread, and passes it unchanged to
        // renameMainJournal.
        String title = dialog.titleEditText.getText().toString();
        if (dialog.journal != null) {
            Journal current = dialog.journal;
        }
        return Journal.renameMainJournal(title,
                SuggestionDao.getInstance(dialog.getContext()));
    }
}
