/*
 * Loads the main journal's info in the background, then fills the publish dialog with it on the UI
 * thread. It stores the journal on the dialog and puts its name into the title field. Only then
 * does it attach the title watcher and schedule the privacy radio setup. Adding the watcher after
 * the name is filled in keeps that first fill from being saved back as a rename.
 */
package com.velbevik.view.fragment.journal.list.dialog;

import android.widget.RadioGroup;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

final class JournalLoadTask extends BackgroundTask {

    final PublishJournalDialog dialog;

    JournalLoadTask(PublishJournalDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Object compute() throws Exception {
        return loadJournal();
    }

    @Override
    public void onResult(Object loaded) {
        Journal result = (Journal) loaded;
        super.onResult(result);
        // Does nothing when loading failed and gave null, or when the dialog is gone; onDestroy
        // clears titleEditText, which the null check also catches.
        if (result != null && !dialog.isActivityGone() && dialog.titleEditText != null) {
            dialog.journal = result;
            dialog.titleEditText.replaceText(dialog.journal.name);
            dialog.titleEditText.addTextWatcher(new TitleWatcher(this));
            RadioGroup privacyRG = dialog.getView().findViewById(R.id.tripJournalPrivacyRG);
            privacyRG.post(new PrivacyCheckRunnable(this, privacyRG));
        }

    }

    private Journal loadJournal() {
        Journal j = null;
        try {
            j = Journal.loadMainJournalInfo(
                    SuggestionDao.getInstance(dialog.getContext()));
        } catch (Exception e) {
            // Any failure is logged and null is returned, which onResult treats as nothing to
            // show.
            ExceptionReporter.logException(e, false);
        }
        return j;
    }
}
