/*
 * Each click on the publish button runs a new PublishTask for the dialog in the background, so
 * repeated taps start repeated tasks.
 */
package com.velbevik.view.fragment.journal.list.dialog;

import android.view.View;

import com.velbevik.background.AsyncRunner;

final class PublishClickListener implements View.OnClickListener {

    private final PublishJournalDialog dialog;

    public PublishClickListener(PublishJournalDialog dialog) {
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {
        AsyncRunner.runInBackground(new PublishTask(dialog));
    }
}
