/*
 * Full-screen editor for a picture's caption and the date and time it was taken. A loader started
 * in onViewCreated looks the picture up by the path in the arguments, either in journal entries or
 * in the picture table. onLoadFinished then fills the fields, or closes the dialog when nothing is
 * found. onDateSelected and onTimeChosen apply the date and time pickers' results to the loaded
 * Picture in memory. Save hands the path, caption text and date to the parent fragment, or else
 * the activity, if either implements OnNoteSaveListener, then dismisses.
 */
package com.velbevik.view.fragment.note;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.model.Picture;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.DateUtil;
import com.velbevik.view.component.police.BaseEditText;
import com.velbevik.view.fragment.dialog.FragmentCallbacks;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.dialog.TimePickerFragment;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.Calendar;

public class NoteEditDialog extends DialogHelper implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Picture>, FragmentCallbacks.ProgressCallback,
        TimePickerFragment.TimeSetListener {

    /**
     * Path of the picture being edited, taken from KY_DATA; also passed back to the save listener.
     */
    protected String dataKey;
    private BaseEditText noteEditText;
    /**
     * Picture returned by the loader; it stays null until the load finishes, and the date, time
     * and save handlers check for that.
     */
    private Picture note;
    private TextView dateView;
    private TextView timeView;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * Selects the lookup source: journal entry details when true, the picture table by file name
     * when false.
     */
    private boolean isJournalPicture;

    public static void showNoteEditor(FragmentManager fm, String photoPath, boolean isJournalPicture) {
        DialogHelper.presentFragment(fm, NoteEditDialog.class.toString());
        NoteEditDialog dialog = new NoteEditDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("KY_DATA", photoPath);
        args.putBoolean("is_journal_picture", isJournalPicture);
        dialog.setArguments(args);
        dialog.show(fm, NoteEditDialog.class.toString());
    }

    /**
     * Combines the picked day with the note's existing time of day. Example: a note taken at 14:30
     * and a pick of midnight on another day gives 14:30 on the picked day, with seconds and
     * milliseconds from the picked timestamp. A note with no date takes the picked timestamp
     * unchanged.
     */
    @Override
    public final void onDateSelected(final long timestamp, boolean fromPicker) {
        if (note == null) return;
        long newStamp;
        if (note == null || !(note.dateTaken > 0)) {
            newStamp = timestamp;
        } else {
            // keep the previously chosen time of day on the new date
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(note.dateTaken);
            int m = cal.get(Calendar.MINUTE);
            int h = cal.get(Calendar.HOUR_OF_DAY);

            cal.setTimeInMillis(timestamp);
            cal.set(Calendar.HOUR_OF_DAY, h);
            cal.set(Calendar.MINUTE, m);

            newStamp = cal.getTimeInMillis();
        }
        setDate(newStamp);
    }

    /**
     * Updates the model first, then the labels, so both reflect the same instant.
     */
    private void setDate(long timestamp) {
        note.setDateFromTimestamp(timestamp);
        showDateTime(timestamp);
    }

    private void showDateTime(long timestamp) {

        // A non-positive timestamp hides both labels; onLoadFinished passes -1 for a note without
        // a date.
        if (timestamp > 0) {

            dateView.setText(dateFormat.format(timestamp));
            timeView.setText(timeFormat.format(timestamp));
            dateView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);

        } else {
            dateView.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onLoadFinished(Loader<Picture> cursorLoader, Picture cursor) {
        if (isActivityGone()) return;
        // A missing picture, including one whose lookup threw, closes the editor.
        if (cursor == null) {
            dismiss();
        } else {
            this.note = cursor;
            noteEditText
                    .setText(TextUtils2.emptyIfNull(cursor.caption));
            if (note.dateTaken > 0) {
                showDateTime(note.dateTaken);
            } else {
                showDateTime(-1);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, dataKey stays null and isJournalPicture stays false.
        if (args != null) {
            dataKey = args.getString("KY_DATA");
            isJournalPicture = args.getBoolean("is_journal_picture");
        }

        // Medium date and short time formats follow the device's default locale, so label text
        // varies by language.
        dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        timeFormat = DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
    }

    @Override
    public final Loader<Picture> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<Picture>(getActivity()) {

            private Picture loadPicture() {
                // Any exception from either query is reported without rethrowing and becomes a
                // null result, which onLoadFinished treats as not found.
                try {
                    if (isJournalPicture) {
                        return JournalEntryQueries
                                .getEntryDetailsByImage(dataKey,
                                        SuggestionDao.getInstance(NoteEditDialog.this.getContext()));
                    } else {
                        return Picture.findByFileName(SuggestionDao.getInstance(NoteEditDialog.this.getContext()),
                                dataKey);
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }

            @Override
            public final Picture loadInBackground() {
                return loadPicture();
            }

            // forceLoad is needed because an AsyncTaskLoader does no work when started on its own;
            // without it loadInBackground would never run.
            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }
        };
    }

    @Override
    public final void onLoaderReset(Loader<Picture> cursorLoader) {
    }

    /**
     * Sets hour and minute on the note's date, or on today when the note has none. Only hour and
     * minute are applied, so the seconds of that base value remain. Returns true in every case.
     */
    @Override
    public final boolean onTimeChosen(final int hour, final int minute, final int second) {
        if (note != null && !isActivityGone()) {
            Calendar cal = Calendar.getInstance();
            if (note.dateTaken > 0) {
                cal.setTimeInMillis(note.dateTaken);
            }
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            setDate(cal.getTimeInMillis());
        }

        return true;
    }

    /**
     * Implemented by a parent fragment or the host activity to receive the edited caption;
     * dateTaken arrives after DateUtil.convertTimeZone.
     */
    public interface OnNoteSaveListener {

        void onNoteSaved(String photoPath, String state, long dateTaken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_your_note_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(this);

        view.findViewById(R.id.saveBtn).setOnClickListener(this);

        dateView = view.findViewById(R.id.dateTV);
        timeView = view.findViewById(R.id.timeTV);

        noteEditText = view.findViewById(R.id.noteET);
        ViewUtils.focusEditText(noteEditText);

        dateView.setOnClickListener(this);
        timeView.setOnClickListener(this);

        // Loader 0 is the only loader here; initLoader reuses a finished result after recreation.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
        dataKey = null;
        noteEditText = null;
        note = null;
        dateView = null;
        timeView = null;
        dateFormat = null;
        timeFormat = null;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.saveBtn: {
                // Without a loaded note nothing is reported, but the dialog still closes. The
                // parent fragment is preferred over the activity when both implement the listener.
                if (note != null) {
                    if (getParentFragment() instanceof OnNoteSaveListener) {
                        ((OnNoteSaveListener) getParentFragment())
                                .onNoteSaved(dataKey, TextUtils2.toStringOrEmpty(
                                        noteEditText.getText()), DateUtil.convertTimeZone(note.dateTaken, false));
                    } else if (getActivity() instanceof OnNoteSaveListener) {
                        ((OnNoteSaveListener) getActivity())
                                .onNoteSaved(dataKey, TextUtils2.toStringOrEmpty(noteEditText.getText()),
                                        DateUtil.convertTimeZone(note.dateTaken, false));
                    }
                }
                dismiss();
            }
            break;
            case R.id.backBtn:
                dismiss();
                break;
            // Opens the date picker at the note's date, or -1 when the note has none.
            case R.id.dateTV: {
                if (note == null) break;
                ActivityNavigator.showScheduleFragment(false, note.dateTaken > 0 ? note.dateTaken : -1,
                        getChildFragmentManager());
            }
            break;
            case R.id.timeTV: {
                if (note == null) break;
                // The time picker starts at the note's time, or at the current time when the note
                // has no date.
                Calendar cal = Calendar.getInstance();
                if (note.dateTaken > 0) {
                    cal.setTimeInMillis(note.dateTaken);
                }
                ActivityNavigator
                        .showCameraFragment(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                                getChildFragmentManager());

            }
            break;
        }
    }
}
