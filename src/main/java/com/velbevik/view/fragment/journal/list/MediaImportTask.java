/*
 * Imports one or more picked media items into the journal on a background thread, then reports the
 * last created entry to JournalListFragment and reloads its data. compute walks ClipData when the
 * picker returned several items and otherwise uses the single data URI. onPrepare posts message
 * 145 to the hosting activity, and onResult posts 145 again from a finally block after handling
 * the result.
 */
package com.velbevik.view.fragment.journal.list;

import android.content.ClipData;
import android.content.Intent;

import com.velbevik.background.BackgroundTask;
import com.velbevik.voyage.model.JournalEntry;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.journal.JournalTaskFactory;
import com.tahiti.R;

/**
 * Turns picker results into journal entries in the background and opens the last one. fromGallery
 * true uses importPicture; false, the video path with code 8181, uses importVideo.
 */
final class MediaImportTask extends BackgroundTask {

    final boolean fromGallery;
    final Intent intent;
    /**
     * The constructor always sets this to true, so onEntrySaved receives true and a null result
     * always shows the error toast.
     */
    final boolean refreshAfter;
    final JournalListFragment fragment;

    MediaImportTask(JournalListFragment fragment, boolean fromGallery, Intent intent, boolean ignore) {
        this.fragment = fragment;
        this.fromGallery = fromGallery;
        this.intent = intent;
        this.refreshAfter = true;
    }

    @Override
    public Object compute() throws Exception {
        if (fromGallery) {
            Intent data = intent;
            // The activity is cast to BaseMtripActivity for the import helpers.
            BaseMtripActivity context = (BaseMtripActivity) fragment.getActivity();
            JournalEntry lastEntry = null;
            ClipData mClipData = data.getClipData();
            // Multiple selections arrive as ClipData. Every item is imported in order, but only
            // the last call's entry is returned: with three items, items 0 and 1 are imported
            // while onResult sees item 2's result.
            if (mClipData != null) {
                for (int i = 0, len = mClipData.getItemCount(); i < len; ++i) {
                    lastEntry = JournalTaskFactory.importPicture(mClipData.getItemAt(i).getUri(), context);
                }
            } else {
                // With a single selection the URI is in getData.
                lastEntry = JournalTaskFactory.importPicture(data.getData(), context);
            }
            return lastEntry;
        } else {
            Intent data = intent;
            BaseMtripActivity context = (BaseMtripActivity) fragment.getActivity();
            JournalEntry lastEntry = null;
            ClipData mClipData = data.getClipData();
            if (mClipData != null) {
                for (int i = 0, len = mClipData.getItemCount(); i < len; ++i) {
                    lastEntry = JournalTaskFactory.importVideo(mClipData.getItemAt(i).getUri(), context);
                }
            } else {
                lastEntry = JournalTaskFactory.importVideo(data.getData(), context);
            }
            return lastEntry;
        }
    }

    @Override
    public void onResult(Object result) {
        JournalEntry job = (JournalEntry) result;
        // Results arriving after the activity is gone are dropped, and the finally post is skipped
        // with them.
        if (fragment.isActivityGone()) {
            return;
        }
        try {
            if (job != null) {
                // The saved entry's remoteId is handed up through the fragment to its parent
                // fragment or activity.
                fragment.onEntrySaved(job.remoteId, refreshAfter);
                //load journal data async, in background
                fragment.loadData();
            } else if ( refreshAfter) {
                TripHelper.showShortToastRes(R.string.An_error_occurred_while_importing_the_picture___Please_try_again__, fragment.getActivity());
            }
        } catch (Exception e) {
            // Exceptions in the callbacks are logged and not rethrown, so the finally post still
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
