/*
 * Lets the user pick which subjects from Subject.queryFavoriteItems(false, …) are selected. Rows
 * load as SelectableSubject objects for the base dialog's adapter. A row tap, which has already
 * flipped the row, reaches onSubjectSelected, and the display-all button reaches refreshSubjects.
 * Each writes to the database and AppSettings in a BackgroundTask, then notifies the parent
 * fragment, or failing that the activity, through OnSubjectsChangedListener. The bulk toggle also
 * restarts the loader so every row is read again.
 */
package com.velbevik.view.fragment.guidebrowser;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Symbols;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

import java.util.ArrayList;

public class UserSubjectDialog extends SubjectSelectionDialog {


    // Overrides

    @Override
    public final Object loadData() {
        return this.queryUserSubjects();
    }


    // Actions

    public static void showDialog(FragmentManager fragmentManager) {
        // The same class-name tag is given to DialogHelper.presentFragment and to show.
        DialogHelper.presentFragment(fragmentManager, UserSubjectDialog.class.toString());
        UserSubjectDialog dialog = new UserSubjectDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        // An empty bundle gives getArguments a non-null value even though nothing is stored in it.
        dialog.setArguments(new Bundle());
        dialog.show(fragmentManager, UserSubjectDialog.class.toString());
    }


    // Utils

    @Override
    final void refreshSubjects() {
        AsyncRunner.runInBackground(new BackgroundTask<Void>() {

            @Override
            public final Void compute() throws Exception {
                return toggleDisplayAll();
            }

            @Override
            public final void onResult(Void result) {
                super.onResult(result);

                if (UserSubjectDialog.this.isActivityGone()) {
                    return;
                }

                // The parent fragment wins when it listens, and the activity is tried only
                // otherwise. Nothing is notified if neither implements the listener.
                if (UserSubjectDialog.this.getParentFragment() instanceof UserSubjectDialog.OnSubjectsChangedListener) {
                    ((UserSubjectDialog.OnSubjectsChangedListener) UserSubjectDialog.this.getParentFragment()).onSubjectsChanged();
                } else if (UserSubjectDialog.this.getActivity() instanceof UserSubjectDialog.OnSubjectsChangedListener) {
                    ((UserSubjectDialog.OnSubjectsChangedListener) UserSubjectDialog.this.getActivity()).onSubjectsChanged();
                }
                // The reload is needed because setAllSelectedByUser changed every row's stored
                // flag while the adapter still holds the old objects.
                UserSubjectDialog.this.getLoaderManager().restartLoader(UserSubjectDialog.this.getLoaderId(), null, UserSubjectDialog.this);
            }

            private Void toggleDisplayAll() {
                try {
                    // Example: with true stored, a tap writes false and deselects every subject,
                    // and the next tap writes true and selects all. A failure midway is logged
                    // after the field, and maybe the setting, has already changed.
                    displayAll = !displayAll;
                    AppSettings.getInstance(UserSubjectDialog.this.getContext()).putBoolean("DISPLAY_ALL_PARAM", displayAll);
                    Subject.setAllSelectedByUser(displayAll, SuggestionDao.getInstance(UserSubjectDialog.this.getContext()));
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }
        });
    }

    @Override
    public final void onSubjectSelected(SelectableSubject subject) {
        // Nothing is stored for a null subject or when the activity is gone.
        if (this.isActivityGone() || subject == null) {
            return;
        }
        // Cleared on the calling thread before the write, so a display-all tap made after this one
        // turns display-all back on.
        displayAll = false;

        AsyncRunner.runInBackground(new BackgroundTask<Void>() {

            @Override
            public final Void compute() throws Exception {
                return persistSelection();
            }

            @Override
            public final void onResult(Void result) {
                super.onResult(result);

                if (UserSubjectDialog.this.isActivityGone()) {
                    return;
                }

                // After a single change only the listener is told. The tapped row already shows
                // its new state, so no reload happens.
                if (UserSubjectDialog.this.getParentFragment() instanceof OnSubjectsChangedListener) {
                    ((OnSubjectsChangedListener) UserSubjectDialog.this.getParentFragment()).onSubjectsChanged();

                } else if (UserSubjectDialog.this.getActivity() instanceof OnSubjectsChangedListener) {
                    ((OnSubjectsChangedListener) UserSubjectDialog.this.getActivity()).onSubjectsChanged();
                }
            }

            private Void persistSelection() {
                try {
                    // Any single change turns display-all off in settings. The displayAll field
                    // was already cleared when the tap arrived.
                    AppSettings.getInstance(UserSubjectDialog.this.getContext()).putBoolean("DISPLAY_ALL_PARAM", false);
                    // subject.selected was flipped by the row before this call, so its new state
                    // is what gets stored for that id.
                    Subject.setSelectedByUser(subject.selected, subject.id, SuggestionDao.getInstance(UserSubjectDialog.this.getContext()));
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }
        });
    }

    private ArrayList<SelectableSubject> queryUserSubjects() {
        final ArrayList<SelectableSubject> subjects = new ArrayList<>();
        // A null cursor gives an empty list, and a non-null one is closed however the loop exits.
        try (final Cursor subjectsCursor = Subject.queryFavoriteItems(false, SuggestionDao.getInstance(UserSubjectDialog.this.getContext()))) {
            while (subjectsCursor != null && subjectsCursor.moveToNext()) {
                try {
                    final int id = subjectsCursor.getInt(subjectsCursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                    // Ids from 900000 upward are not listed.
                    if (id >= 900000) {
                        continue;
                    }

                    SelectableSubject subject = new SelectableSubject();
                    // defaultIfBlank substitutes Symbols.symbol for a blank ZSYMBOL.
                    subject.symbol = TextUtils2.defaultIfBlank(subjectsCursor.getString(subjectsCursor.getColumnIndex("ZSYMBOL")), Symbols.symbol);
                    subject.name = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                    subject.id = id;
                    // Color.parseColor("#00FF00") gives 0xFF00FF00. A null or malformed string
                    // throws, and only this row is logged and skipped.
                    subject.color = Color.parseColor(subjectsCursor.getString(subjectsCursor.getColumnIndex("ZA_MAINCOLOR")));
                    subject.textColor = subject.color;
                    // Only a stored 1 marks the row selected.
                    subject.selected = subjectsCursor.getInt(subjectsCursor.getColumnIndex("ZIS_SELECTED_BY_USER")) == 1;
                    subjects.add(subject);

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
            }
        } catch (Exception e) {
            // An error outside a row, including a failed query, leaves the list with only the rows
            // read so far.
            ExceptionReporter.logException(e, false);
        }
        return subjects;
    }


    // Subclasses

    public interface OnSubjectsChangedListener {

        void onSubjectsChanged();
    }
}
