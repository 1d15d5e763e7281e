/*
 * Renames the main journal with the full field text after every edit of the title. JournalLoadTask
 * attaches it only once a journal has loaded, so each keystroke from then on makes one rename call
 * on the UI thread. The other two callbacks do nothing.
 */
package com.velbevik.view.fragment.journal.list.dialog;

import android.text.Editable;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;

final class TitleWatcher implements android.text.TextWatcher {

    final JournalLoadTask task;

    TitleWatcher(JournalLoadTask task) {
        this.task = task;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String newVal = s.toString();
        if (task.dialog.journal != null) {
            Journal current = task.dialog.journal;
        }
        //save any changes immediately without regard for users buttons
        Journal.renameMainJournal(newVal,
                SuggestionDao.getInstance(task.dialog.getContext()));
    }
}
