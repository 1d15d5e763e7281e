/*
 * show builds the dialog with the POI id and start date, and onCreate reads them back.
 * onViewCreated wires the buttons and runs loadEntry in the background. Its onResult stores the
 * entry and fills the title, note and save label. The save button's listener goes through
 * saveEntry to SaveJournalTask. notifyEntrySaved reports the saved entry's remote id and unsynced
 * flag, then dismisses the dialog.
 */
package com.velbevik.view.fragment.journal.list.dialog.entry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.Picture;
import com.velbevik.poi.Journal;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.poi.Poi;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.police.BaseEditText;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.voyage.model.JournalEntry;
import com.tahiti.R;

import java.util.Date;

/**
 * Full-screen editor for the check-in entry of one POI in the main journal. The POI's first note
 * entry is edited when it exists; otherwise a new entry is made from the POI, with its picture.
 */
public class JournalEntryEditDialog extends DialogHelper {

    /**
     * Null until the background load returns it, and still null if that load failed. saveEntry
     * checks it, so a save tap in that window does nothing.
     */
    JournalEntry entry;
    /**
     * The POI picture copied into the journal on save; null when there is none to copy.
     */
    Picture photo;
    BaseEditText noteEditText;
    private TextView titleView;
    private TextView saveView;
    /**
     * -1 when the "ID_POI_KEY" argument is absent.
     */
    private int poiId;
    /**
     * -1 when absent. loadEntry treats any value of 0 or less as "now", so 0 and -1 both date a
     * new entry at the current time.
     */
    private long startDate;

    /**
     * A positive startDate dates a new entry; otherwise it gets the current time.
     */
    public static void show(int poiId, long startDate, FragmentManager fm) {
        // presentFragment gets the same class-name tag that show uses below.
        presentFragment(fm, JournalEntryEditDialog.class.toString());
        JournalEntryEditDialog newFragment = new JournalEntryEditDialog();
        // The full-screen style is set before show, so it applies when the dialog is built.
        newFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle arguments = new Bundle();
        arguments.putInt("ID_POI_KEY", poiId);
        arguments.putLong("startDate", startDate);
        newFragment.setArguments(arguments);

        newFragment.show(fm, JournalEntryEditDialog.class.toString());
    }

    /**
     * The save button's action: the entry is written in the background by SaveJournalTask.
     */
    static void saveEntry(JournalEntryEditDialog dialog) {
        // Without an entry, from a pending or failed load, the tap is ignored and the dialog stays
        // open.
        if (dialog.entry != null) {
            AsyncRunner.runInBackground(new SaveJournalTask(dialog));
        }
    }

    /**
     * The parent fragment is told before the activity. The dialog closes even when neither
     * listens.
     */
    static void notifyEntrySaved(JournalEntryEditDialog dialog, JournalEntry result) {
        if (result != null) {
            // At most one listener is told: the parent fragment when it implements the interface,
            // else the activity. A null result reaches neither of them.
            if (dialog.getParentFragment() instanceof JournalNoteEditDialog.EntrySaveListener) {
                ((JournalNoteEditDialog.EntrySaveListener) dialog.getParentFragment()).onEntrySaved(result.remoteId,
                        result.isUnsynced());
            } else if (dialog.getActivity() instanceof JournalNoteEditDialog.EntrySaveListener) {
                ((JournalNoteEditDialog.EntrySaveListener) dialog.getActivity()).onEntrySaved(result.remoteId,
                        result.isUnsynced());
            }
        }
        dialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The defaults of -1 apply only to a key missing from the bundle; without any bundle,
            // both fields stay 0.
            poiId = arguments.getInt("ID_POI_KEY", -1);
            startDate = arguments.getLong("startDate", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.journal_edit_entry_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        saveView = view.findViewById(R.id.saveBtn);
        saveView.setOnClickListener(new SaveClickListener(this));
        titleView = view.findViewById(R.id.titleTV);
        noteEditText = view.findViewById(R.id.noteET);
        ViewUtils.focusEditText(noteEditText);

        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return loadEntry();
            }

            @Override
            public final void onResult(Object result) {
                // onDestroy sets saveView to null, so a result that arrives after teardown is
                // dropped.
                if (isActivityGone() || saveView == null) {
                    return;
                }
                // A null result, from a failed load, leaves the title unset and saving disabled.
                entry = (JournalEntry) result;
                if (entry != null) {
                    titleView.setText(entry.caption);
                    // A note typed before the load finished is kept.
                    if (!TextUtils2.isBlank(entry.note) && TextUtils2.isBlank(noteEditText.getText().toString())) {
                        noteEditText.setText(entry.note);
                    }
                    saveView.setText(entry.isUnsynced() ? R.string.Add : R.string.Save);
                }
            }
        });
    }

    /**
     * Runs on the background thread. An existing first note for the POI is returned as-is and
     * photo is not set. Otherwise a new, unsaved entry is built for the main journal.
     */
    private JournalEntry loadEntry() {
        try {
            SuggestionDao dao = SuggestionDao.getInstance(getContext());
            JournalEntry existing = JournalEntryQueries.getFirstNoteForPoi(poiId, dao);
            if (existing != null) {
                return existing;
            }
            Poi poi = Poi.loadById(poiId, dao);
            // The entry is only built here and returned; it is written later through saveEntry.
            JournalEntry newEntry = new JournalEntry(poi, 2, Journal.loadMainJournal(true, dao).localId);
            // Example: startDate 1,700,000 dates the entry at that timestamp, while 0 or -1 uses
            // the current time.
            newEntry.setDateFromTimestamp(startDate > 0 ? startDate : new Date().getTime());
            // The POI picture is copied on save only when the guide holds its file.
            if (poi != null && !TextUtils2.isBlank(poi.picture) && BitmapHelper.hasFile(poi.picture, getContext())) {
                Picture picture = new Picture(poi);
                picture.uri = poi.picture;
                // Written on the background thread, and only for a newly built entry.
                photo = picture;
            }
            return newEntry;
        } catch (Exception e) {
            // Any exception yields null, which onResult treats as nothing to edit.
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so a late background result, which checks saveView, leaves the released views
        // alone.
        saveView = null;
        titleView = null;
        noteEditText = null;
    }
}
