/*
 * Imports a photo just taken with the camera into the main journal on a background thread, then
 * reports the new entry to JournalListFragment and reloads its data. onPrepare posts message 145
 * to the hosting activity. onResult posts 145 again from its finally block, so that post happens
 * whether the result is an entry or null, or the handling throws.
 */
package com.velbevik.view.fragment.journal.list;

import android.net.Uri;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.voyage.model.JournalEntry;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

final class CameraImportTask extends BackgroundTask {

    final JournalListFragment fragment;
    /**
     * Camera image location supplied by the fragment; the same URI goes both into the JournalEntry
     * constructor and into importMediaEntry.
     */
    final Uri uri;

    CameraImportTask(JournalListFragment fragment, Uri uri) {
        this.fragment = fragment;
        this.uri = uri;
    }

    @Override
    public Object compute() throws Exception {
        //short pause before the captured image is read
        Thread.sleep(1500);
        // The fragment may have lost its activity during the 1.5 s sleep; returning null here
        // makes onResult stop at its own gone check.
        if (fragment.isActivityGone()) {
            return null;
        }
        SuggestionDao db = SuggestionDao.getInstance(fragment.getContext());
        // The new entry is bound to the localId of the main journal loaded through the shared
        // SuggestionDao instance.
        JournalEntry entry = new JournalEntry(uri, 1, Journal.loadMainJournal(true, db).localId, fragment.getActivity());
        // A null return is treated by onResult as a failed import and shown as an error toast.
        return JournalEntryQueries.importMediaEntry(entry, uri, false, false, db, fragment.getActivity());
    }

    @Override
    public void onResult(Object result) {
        JournalEntry job = (JournalEntry) result;
        if (fragment.isActivityGone()) {
            return;
        }
        try {
            if (job != null) {
                // true is passed as refreshManual, the same value MediaImportTask passes through
                // refreshAfter.
                fragment.onEntrySaved(job.remoteId, true);
                fragment.loadData();
            } else if (true) {
                TripHelper.showShortToastRes(R.string.An_error_occurred_while_importing_the_picture___Please_try_again__, fragment.getActivity());
            }
        } catch (Exception e) {
            // Exceptions from the callbacks are logged and not rethrown, so the finally post still
            // runs.
            ExceptionReporter.logException(e, false);
        } finally {
            ((BaseMtripActivity) fragment.getActivity()).postMessageWithArg(145);
        }
    }

    @Override
    public void onPrepare() {
        ((BaseMtripActivity) fragment.getActivity()).postEmptyMessage(145);
    }
}
