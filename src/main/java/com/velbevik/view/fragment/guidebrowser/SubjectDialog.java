/*
 * Lets the user choose which subjects from Subject.queryFeatureItems are selected, storing each
 * choice through SuggestionDao and the display-all flag in AppSettings under "DISPLAY_ALL_PARAM".
 * loadData supplies SelectableSubject rows to the base dialog's adapter. A row tap reaches
 * onSubjectSelected after the row has already flipped its own flag, and the display-all button
 * reaches refreshSubjects. Both write in a BackgroundTask and then notify the parent fragment, or
 * else the activity, through OnAllSubjectsChangedListener; only refreshSubjects reloads the list,
 * because a bulk change alters every row.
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

public class SubjectDialog extends SubjectSelectionDialog {


    // Overrides

    @Override
    public final Object loadData() {
        return this.queryAllSubjects();
    }


    // Actions

    public static void showDialog(FragmentManager fragmentManager) {
        // The class name doubles as the fragment tag for this call and for show.
        DialogHelper.presentFragment(fragmentManager, SubjectDialog.class.toString());
        SubjectDialog dialog = new SubjectDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        // An empty bundle is still set, so getArguments returns a non-null bundle.
        dialog.setArguments(new Bundle());
        dialog.show(fragmentManager, SubjectDialog.class.toString());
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

                if (SubjectDialog.this.isActivityGone()) {
                    return;
                }

                // The parent fragment is notified when it listens, and the activity only
                // otherwise. Nothing is notified when neither implements the listener.
                if (SubjectDialog.this.getParentFragment() instanceof SubjectDialog.OnAllSubjectsChangedListener) {
                    ((SubjectDialog.OnAllSubjectsChangedListener) SubjectDialog.this.getParentFragment()).onAllSubjectsChanged();
                } else if (SubjectDialog.this.getActivity() instanceof SubjectDialog.OnAllSubjectsChangedListener) {
                    ((SubjectDialog.OnAllSubjectsChangedListener) SubjectDialog.this.getActivity()).onAllSubjectsChanged();
                }
                // Restarting this dialog's loader has the rows loaded again, so they show the
                // flags setAllSelectedByUser just wrote. Without it the adapter would keep the old
                // objects.
                SubjectDialog.this.getLoaderManager().restartLoader(SubjectDialog.this.getLoaderId(), null, SubjectDialog.this);
            }

            private Void toggleDisplayAll() {
                try {
                    // Example: with displayAll true, this stores false and clears the
                    // user-selected flag of every subject, and the next tap stores true and
                    // selects them all.
                    displayAll = !displayAll;
                    AppSettings.getInstance(SubjectDialog.this.getContext()).putBoolean("DISPLAY_ALL_PARAM", displayAll);
                    Subject.setAllSelectedByUser(displayAll, SuggestionDao.getInstance(SubjectDialog.this.getContext()));
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }
        });
    }

    @Override
    public final void onSubjectSelected(SelectableSubject subject) {
        // A null subject or a gone activity leaves both the field and the stored state untouched.
        if (this.isActivityGone() || subject == null) {
            return;
        }
        // Clearing the field at once means the next display-all tap flips it to true and selects
        // every subject, rather than clearing them all.
        displayAll = false;

        AsyncRunner.runInBackground(new BackgroundTask<Void>() {

            @Override
            public final Void compute() throws Exception {
                return persistSelection();
            }

            @Override
            public final void onResult(Void result) {
                super.onResult(result);

                if (SubjectDialog.this.isActivityGone()) {
                    return;
                }

                // A single change triggers no loader restart, because the tapped row was already
                // rebound with its new state.
                if (SubjectDialog.this.getParentFragment() instanceof OnAllSubjectsChangedListener) {
                    ((OnAllSubjectsChangedListener) SubjectDialog.this.getParentFragment()).onAllSubjectsChanged();

                } else if (SubjectDialog.this.getActivity() instanceof OnAllSubjectsChangedListener) {
                    ((OnAllSubjectsChangedListener) SubjectDialog.this.getActivity()).onAllSubjectsChanged();
                }
            }

            private Void persistSelection() {
                try {
                    // A per-subject change always clears display-all in settings; the displayAll
                    // field was already cleared when the tap arrived.
                    AppSettings.getInstance(SubjectDialog.this.getContext()).putBoolean("DISPLAY_ALL_PARAM", false);
                    // subject.selected already holds the value the row's click handler flipped it
                    // to, so the stored flag matches what the row shows.
                    Subject.setSelectedByUser(subject.selected, subject.id, SuggestionDao.getInstance(SubjectDialog.this.getContext()));
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }
        });
    }

    private ArrayList<SelectableSubject> queryAllSubjects() {
        final ArrayList<SelectableSubject> subjects = new ArrayList<>();
        // A null cursor gives an empty list, and try-with-resources closes any non-null cursor.
        try (final Cursor subjectsCursor = Subject.queryFeatureItems(SuggestionDao.getInstance(SubjectDialog.this.getContext()))) {
            while (subjectsCursor != null && subjectsCursor.moveToNext()) {
                try {
                    final int id = subjectsCursor.getInt(subjectsCursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                    // Ids of 900000 and above are skipped.
                    if (id >= 900000) {
                        continue;
                    }

                    String color = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZA_MAINCOLOR"));
                    String symbol = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZSYMBOL"));

                    SelectableSubject subject = new SelectableSubject();
                    subject.symbol = TextUtils2.isBlank(symbol) ? Symbols.symbol : symbol;
                    subject.name = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                    subject.id = id;
                    // A null or malformed color string makes parseColor throw, and that row is
                    // logged and dropped while the loop continues.
                    subject.color = Color.parseColor(color);
                    subject.textColor = subject.color;
                    // Only the value 1 counts as selected, so 0, 2 or any other number shows the
                    // row unselected.
                    subject.selected = subjectsCursor.getInt(subjectsCursor.getColumnIndex("ZIS_SELECTED_BY_USER")) == 1;
                    subjects.add(subject);

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
            }
        } catch (Exception e) {
            // An error outside a row, such as in the query itself, returns the rows gathered so
            // far, which may be none.
            ExceptionReporter.logException(e, false);
        }
        return subjects;
    }


    // Subclasses

    public interface OnAllSubjectsChangedListener {

        void onAllSubjectsChanged();
    }
}
