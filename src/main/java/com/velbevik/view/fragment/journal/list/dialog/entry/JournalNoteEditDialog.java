/*
 * Full-screen editor for a journal note entry and its date and time. onViewCreated starts loader
 * 0, whose background load fetches the entry by local id or builds a new one for the main journal.
 * onLoadFinished then stores it in entry and fills in the note, the Add or Save label and the date
 * and time fields. The date and time fields open pickers whose callbacks change entry through
 * setDateMillis. Save copies the note text into entry and hands it to SaveNoteTask, or just
 * dismisses when the note is blank.
 */
package com.velbevik.view.fragment.journal.list.dialog.entry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.voyage.model.JournalEntry;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.police.BaseEditText;
import com.velbevik.view.fragment.dialog.DateTimePickerDialog;
import com.velbevik.view.fragment.dialog.FragmentCallbacks;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.dialog.TimePickerFragment;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class JournalNoteEditDialog extends DialogHelper implements View.OnClickListener, androidx.loader.app.LoaderManager.LoaderCallbacks<JournalEntry>, DateTimePickerDialog.DateTimeListener, FragmentCallbacks.ProgressCallback, TimePickerFragment.TimeSetListener {

    /**
     * Default-locale formats, medium for the date and short for the time, built in onCreate and
     * used by updateDateTimeViews.
     */
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    private TextView dateView;
    /**
     * Package-private so SaveNoteTask can read and update it. It is null until the loader delivers
     * and again after onDestroy, and the handlers below return early or skip work while it is
     * null.
     */
    JournalEntry entry;
    private BaseEditText noteEditText;
    private TextView timeView;
    private TextView saveView;

    /**
     * Comes from the "journal_entry_id_local" argument; the loader looks the entry up by it.
     */
    private String entryIdLocal;

    /**
     * Comes from the "startDate" argument. showEditor passes -1, so a newly built entry gets the
     * current time unless the arguments carry a positive value.
     */
    private long startDate;

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader<JournalEntry> loader, JournalEntry data) {
        // The saveView check stops a load finishing after onDestroy from touching cleared views.
        if (!isActivityGone() && saveView != null) {
            entry = data;
            // Unsynced entries get the Add label; any other entry, or a null one, gets Save.
            if (entry != null && entry.isUnsynced()) {
                saveView.setText(R.string.Add);
            } else {
                saveView.setText(R.string.Save);
            }
            if (data != null && data.note != null) {
                noteEditText.setText(data.note);
            }
            // With no positive timestamp the fields show the current time, but entry.timestamp
            // itself is left as it was.
            if (data != null && data.timestamp > 0) {
                updateDateTimeViews(data.timestamp);
            } else {
                updateDateTimeViews(new Date().getTime());
            }
        }
    }

    /**
     * Opens the editor for the entry with the given local id, passing startDate -1 so that a newly
     * built entry falls back to now.
     */
    public static void showEditor(String entryIdLocal, FragmentManager fm) {
        presentFragment(fm, JournalNoteEditDialog.class.toString());
        JournalNoteEditDialog newFragment = new JournalNoteEditDialog();
        newFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle arguments = new Bundle();
        arguments.putString("journal_entry_id_local", entryIdLocal);
        arguments.putLong("startDate", -1);
        newFragment.setArguments(arguments);

        newFragment.show(fm, JournalNoteEditDialog.class.toString());
    }

    @Override
    public void onDateSelected(long when, boolean allDay) {
        // Picker callbacks can arrive before the loader has delivered, and then there is nothing
        // to update.
        if (entry == null) {
            return;
        }
        // keep the entry's time of day on the newly picked date
        if (entry.timestamp > 0) {
            // For example, an entry at 14:30 and a picked date at midnight give that date at
            // 14:30; seconds and milliseconds come from the picked value. With no positive
            // timestamp the picked value is used as it is.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(entry.timestamp);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            calendar.setTimeInMillis(when);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            when = calendar.getTimeInMillis();
        }
        setDateMillis(when);
    }

    /**
     * Every date or time change goes through here, so entry and the two text fields always change
     * together.
     */
    private void setDateMillis(long when) {
        entry.setDateFromTimestamp(when);
        updateDateTimeViews(when);
    }

    private void updateDateTimeViews(long millis) {
        // Zero or negative millis leave both fields untouched.
        if (millis > 0) {
            dateView.setText(dateFormat.format(millis));
            timeView.setText(timeFormat.format(millis));
            dateView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, entryIdLocal stays null and startDate stays 0, which the loader
        // treats like "no start date".
        Bundle arguments = getArguments();
        if (arguments != null) {
            entryIdLocal = arguments.getString("journal_entry_id_local");
            startDate = arguments.getLong("startDate");
        }
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    @Override
    public final androidx.loader.content.Loader<JournalEntry> onCreateLoader(int id, Bundle args) {
        return new androidx.loader.content.AsyncTaskLoader<JournalEntry>(getActivity()) {
            @Override
            public final JournalEntry loadInBackground() {
                return loadJournalEntry();
            }

            // Returns the stored entry when the lookup finds one. Otherwise it builds a new
            // JournalEntry from 2 and the main journal's local id, loaded with true, then dates it
            // from startDate if positive or else now and applies the location. On any exception it
            // logs and returns a bare entry with the location applied.
            private JournalEntry loadJournalEntry() {
                try {
                    JournalEntry jeEntry = JournalEntryQueries.getEntryByLocalId(entryIdLocal,
                            SuggestionDao.getInstance(JournalNoteEditDialog.this.getContext()));
                    if (jeEntry != null) {
                        return jeEntry;
                    }
                    JournalEntry newEntry = new JournalEntry(2,
                            Journal.loadMainJournal(true,
                                    SuggestionDao.getInstance(JournalNoteEditDialog.this.getContext())).localId);
                    if (startDate > 0) {
                        newEntry.setDateFromTimestamp(startDate);
                    } else {
                        newEntry.setDateFromTimestamp(new Date().getTime());
                    }
                    return newEntry.applyLocation(getContext());
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return new JournalEntry().applyLocation(getContext());
                }
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }
        };
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader<JournalEntry> loader) {

    }

    /**
     * Sets the hour and minute on the entry's timestamp, or on the current time when it has none.
     * For example, an entry at 09:15 with 18:40 chosen gives 18:40 on the same day. Returns true
     * even when the callback is ignored.
     */
    @Override
    public boolean onTimeChosen(int hourOfDay, int minute, int reserved) {
        if (entry != null && !isActivityGone()) {
            Calendar calendar = Calendar.getInstance();
            if (entry.timestamp > 0) {
                calendar.setTimeInMillis(entry.timestamp);
            }
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            setDateMillis(calendar.getTimeInMillis());
        }
        return true;
    }

    @Override
    public void onDateTimeSelected(int hours, int minutes, long date) {
        if (entry != null && !isActivityGone()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date);
            Date entryDate = entry.getDate();
            if (entryDate!=null) {
                cal.setTime(entryDate);
            }
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, minutes);
            setDateMillis(cal.getTimeInMillis());
        }
    }

    public interface EntrySaveListener {
        void onEntrySaved(String entryId, boolean entrySynced);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.journal_edit_note_only_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(this);
        saveView = view.findViewById(R.id.saveBtn);
        // Starts out labelled Add until the loaded entry decides the label in onLoadFinished.
        saveView.setText(R.string.Add);
        saveView.setOnClickListener(this);

        dateView = view.findViewById(R.id.dateTV);
        timeView = view.findViewById(R.id.timeTV);

        noteEditText = view.findViewById(R.id.noteET);
        ViewUtils.focusEditText(noteEditText);

        dateView.setOnClickListener(this);
        timeView.setOnClickListener(this);
        // Loader id 0 matches the destroyLoader(0) call in onDestroy.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the loader before clearing the fields keeps a pending load from calling back
        // into them.
        getLoaderManager().destroyLoader(0);

        saveView = null;
        noteEditText = null;
        entry = null;
        dateView = null;
        timeView = null;
        dateFormat = null;
        timeFormat = null;
    }

    @Override
    public void onClick(View v) {
        // Before an entry has loaded only back does anything, which lets the cases below use entry
        // without null checks.
        if (entry == null && v.getId() != R.id.backBtn) {
            return;
        }
        switch (v.getId()) {
            case R.id.saveBtn:
                entry.note = noteEditText.getText().toString();
                // A blank note closes the editor without saving anything.
                if (TextUtils2.isBlank(entry.note)) {
                    dismiss();
                } else {
                    AsyncRunner.runInBackground(new SaveNoteTask(this));
                }
                break;
            case R.id.backBtn:
                dismiss();
                break;
            case R.id.dateTV:
                // Passes -1 in place of the time when the entry has no positive timestamp.
                ActivityNavigator.showScheduleFragment(false,
                        entry.timestamp > 0 ? entry.timestamp : -1,
                        getChildFragmentManager());
                break;
            case R.id.timeTV:
                // Seeds the picker with the entry's hour and minute, or the current ones when
                // there is no timestamp.
                Calendar calendar = Calendar.getInstance();
                if (entry.timestamp > 0) {
                    calendar.setTimeInMillis(entry.timestamp);
                }
                ActivityNavigator.showCameraFragment(calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        getChildFragmentManager());
                break;
            default:
        }
    }
}
