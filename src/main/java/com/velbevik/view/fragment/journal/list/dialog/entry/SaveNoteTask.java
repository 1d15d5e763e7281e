/*
 * Saves the note dialog's entry in the background, after filling missing coordinates from the last
 * cached location and converting its timestamp with DateUtil.convertTimeZone. On the UI thread it
 * then passes the saved entry's remoteId and unsynced flag to an EntrySaveListener, preferring the
 * parent fragment over the activity. Finally it dismisses the dialog.
 */
package com.velbevik.view.fragment.journal.list.dialog.entry;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.voyage.model.JournalEntry;
import com.velbevik.util.DateUtil;

final class SaveNoteTask extends BackgroundTask {

    final JournalNoteEditDialog dialog;

    SaveNoteTask(JournalNoteEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onResult(Object saved) {
        JournalEntry result = (JournalEntry) saved;
        // If the activity is gone, no listener hears of the save, even though the entry is already
        // stored.
        if (!dialog.isActivityGone()) {
            if (dialog.getParentFragment() instanceof JournalNoteEditDialog.EntrySaveListener) {
                ((JournalNoteEditDialog.EntrySaveListener) dialog.getParentFragment()).onEntrySaved(result.remoteId,
                        result.isUnsynced());
            } else if (dialog.getActivity() instanceof JournalNoteEditDialog.EntrySaveListener) {
                ((JournalNoteEditDialog.EntrySaveListener) dialog.getActivity()).onEntrySaved(result.remoteId,
                        result.isUnsynced());
            }
            dialog.dismiss();
        }
    }

    @Override
    public Object compute() throws Exception {
        // onClick copied the note text into entry before starting this task, so only the location
        // and date are set here.
        if (!dialog.entry.hasCoordinates()) {
            dialog.entry.setFromLocation(LocationCache.getInstance().getRecentLocation());
        }

        dialog.entry.setDateFromTimestamp(DateUtil.convertTimeZone(dialog.entry.timestamp, false));

        return JournalEntryQueries.saveJournalEntry(dialog.entry, false, true,
                SuggestionDao.getInstance(dialog.getContext()));
    }
}
