/*
 * A subject picker whose rows come from Subject.querySubjectsByType, using the type string that
 * showDialog stores under "KY_DATA". showDialog builds the dialog with its style and arguments and
 * shows it, and loadData hands back the Subject list built by querySubjects. A choice reported
 * through onSubjectChosen goes to the parent fragment, or else to the activity, when either
 * implements OnSubjectSelectedListener, and the dialog then closes.
 */
package com.velbevik.view.fragment.guidebrowser;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Subject;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Symbols;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.share.SubjectPickerDialog;
import com.tahiti.R;

import java.util.ArrayList;

public class FacebookSubjectDialog extends SubjectPickerDialog {


    // Overrides

    @Override
    public final Object loadData() {
        return querySubjects();
    }


    // Actions

    public static void showDialog(FragmentManager fragmentManager, String source) {
        // The class name string is the fragment tag here and in show, so both calls refer to the
        // same tag.
        DialogHelper.presentFragment(fragmentManager, FacebookSubjectDialog.class.toString());
        FacebookSubjectDialog dialog = new FacebookSubjectDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle arguments = new Bundle();
        arguments.putBoolean("facebook-session", true);
        // querySubjects reads this string back as the subject type to query.
        arguments.putString("KY_DATA", source);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, FacebookSubjectDialog.class.toString());
    }

    // Utils

    @Override
    public final void onSubjectChosen(int id) {
        if (this.isActivityGone()) {
            return;
        }

        // The parent fragment takes precedence, and the activity is tried only when the parent
        // does not listen. The dialog is dismissed even if neither one listens.
        if (this.getParentFragment() instanceof OnSubjectSelectedListener) {
            ((OnSubjectSelectedListener) this.getParentFragment()).onSubjectSelected(id);

        } else if (this.getActivity() instanceof OnSubjectSelectedListener) {
            ((OnSubjectSelectedListener) this.getActivity()).onSubjectSelected(id);
        }
        this.dismiss();
    }

    @Override
    public final ArrayList<Subject> querySubjects() {
        final ArrayList<Subject> subjects = new ArrayList<>();
        try (final Cursor subjectsCursor = Subject.querySubjectsByType(getArguments().getString("KY_DATA"), SuggestionDao.getInstance(this.getContext()))) {
            // A null cursor yields an empty list, and try-with-resources closes a non-null cursor
            // however the loop ends.
            while (subjectsCursor != null && subjectsCursor.moveToNext()) {
                try {
                    final int id = subjectsCursor.getInt(subjectsCursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                    // Rows with an id of 900000 or more are left out of the list.
                    if (id >= 900000) {
                        continue;
                    }

                    String color = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZA_MAINCOLOR"));
                    String symbol = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZSYMBOL"));
                    Subject subject = new Subject();
                    subject.symbol = TextUtils2.isBlank(symbol) ? Symbols.symbol : symbol;
                    subject.name = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                    subject.id = id;
                    // Color.parseColor turns a string such as "#FF0000" into 0xFFFF0000. A null or
                    // malformed value throws, and the inner catch logs it and drops only that row.
                    subject.color = Color.parseColor(color);
                    subject.textColor = subject.color;
                    subject.extra = subjectsCursor.getInt(subjectsCursor.getColumnIndex("ZPOSITION"));
                    subjects.add(subject);

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
            }
        } catch (Exception e) {
            // A failure outside a single row, such as in the query or in moveToNext, ends the
            // loop. The rows collected so far are still returned.
            ExceptionReporter.logException(e, false);
        }
        return subjects;
    }


    // Subclasses

    public interface OnSubjectSelectedListener {

        void onSubjectSelected(int subjectId);
    }
}
