/*
 * Saves the entry edited in a JournalEntryEditDialog in the background and reports the result to
 * that dialog on the UI thread. compute copies an attached photo into journal picture storage
 * under the entry's photoPath and takes the note text. It then fills missing coordinates from the
 * most recent cached location, converts the timestamp with DateUtil.convertTimeZone and saves
 * through JournalEntryQueries.
 */
package com.velbevik.view.fragment.journal.list.dialog.entry;

import android.content.Context;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.location2.LocationCache;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.voyage.model.JournalEntry;
import com.velbevik.tools.FileUtil;
import com.velbevik.util.DateUtil;

import java.io.File;

final class SaveJournalTask extends BackgroundTask {

    final JournalEntryEditDialog dialog;

    SaveJournalTask(JournalEntryEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onResult(Object saved) {
        JournalEntry result = (JournalEntry) saved;
        super.onResult(result);
        // The saved entry is passed on only while the dialog's activity is still there.
        if (!dialog.isActivityGone()) {
            JournalEntryEditDialog.notifyEntrySaved(dialog, result);
        }
    }

    @Override
    public Object compute() throws Exception {
        // With no photo, no file is copied and only the entry fields are saved.
        if (dialog.photo != null) {
            Context context = dialog.getContext();
            FileUtil.copyFile(BitmapHelper.buildPath(dialog.photo.uri, context),
                    new File(StoragePaths.getInstance(context).journalPicPath(dialog.entry.photoPath)));
        }

        dialog.entry.note = dialog.noteEditText.getText().toString();

        if (!dialog.entry.hasCoordinates()) {
            dialog.entry.setFromLocation(LocationCache.getInstance().getRecentLocation());
        }

        dialog.entry.setDateFromTimestamp(DateUtil.convertTimeZone(dialog.entry.timestamp, false));

        return JournalEntryQueries.saveJournalEntry(dialog.entry, false, true,
                SuggestionDao.getInstance(dialog.getContext()));
    }
}
