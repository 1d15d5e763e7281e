/*
 * Dismisses the publish journal dialog when the back button it is attached to is clicked.
 */
package com.velbevik.view.fragment.journal.list.dialog;

import android.view.View;

final class BackClickListener implements View.OnClickListener {

    private final PublishJournalDialog dialog;

    public BackClickListener(PublishJournalDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
