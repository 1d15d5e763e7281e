/*
 * Loads the journal list off the main thread and publishes it as LiveData. The constructor starts
 * a load at once with refresh false, and refresh reruns the same query with the given flag. Each
 * finished load replaces the whole list through setValue.
 */
package com.velbevik.view.fragment.journal.list2;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.view.fragment.journal.model.JournalEntry;

import java.util.ArrayList;

public final class JournalEntriesLiveData extends LiveData<ArrayList<JournalEntry>> {
    private final Context context;
    public JournalEntriesLiveData(final Context context) {
        this.context=context;
        loadEntries(context, false);
    }

    /**
     * ctx is the context given to the constructor; it supplies the DAO and the hour-minute format
     * used for each entry's time text, and refresh goes straight to getJournalListItems.
     */
    private void loadEntries(final Context ctx, final boolean refresh) {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                final SuggestionDao dao = SuggestionDao.getInstance(ctx);
                Journal.getMainShareIdRaw(dao);
                return JournalEntryQueries.getJournalListItems(LocalDateFormats.hourMinuteFormat(ctx),
                        refresh, dao, ctx);
            }

            @Override
            public final void onResult(Object result) {
                // setValue is LiveData's main-thread setter, so this relies on onResult running on
                // the main thread; the cast assumes compute returned the list.
                ArrayList<JournalEntry> entries = (ArrayList<JournalEntry>) result;
                JournalEntriesLiveData.this.setValue(entries);
            }
        });
    }

    public final void refresh(boolean syncDeleted) {
        loadEntries(context, syncDeleted);
    }
}
