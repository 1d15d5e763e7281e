/*
 * Builds a JournalEntry for a media URI, tied to the main journal's local id, and returns whatever
 * JournalEntryQueries.importMediaEntry produces for it.
 */
package com.velbevik.view.fragment.journal;

import android.app.Activity;
import android.net.Uri;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.voyage.model.JournalEntry;

/**
 * Both methods import a media URI as an entry of the main journal: importPicture a picture (kind 1),
 * importVideo a video (kind 7).
 */
public final class JournalTaskFactory {
    public static JournalEntry importPicture(Uri uri, Activity activity) {
        SuggestionDao dao = SuggestionDao.getInstance(activity.getApplicationContext());
        // The main journal is loaded again on each call, on the calling thread, and only its
        // localId is used.
        JournalEntry entry = new JournalEntry(uri, 1, Journal.loadMainJournal(true, dao).localId, activity);
        // Both boolean options are false for pictures and for videos alike.
        return JournalEntryQueries.importMediaEntry(entry, uri, false, false, dao, activity);

    }

    public static JournalEntry importVideo(Uri uri, Activity activity) {
        SuggestionDao dao = SuggestionDao.getInstance(activity.getApplicationContext());
        JournalEntry entry = new JournalEntry(uri, 7, Journal.loadMainJournal(true, dao).localId, activity);
        return JournalEntryQueries.importMediaEntry(entry, uri, false, false, dao, activity);

    }
}
