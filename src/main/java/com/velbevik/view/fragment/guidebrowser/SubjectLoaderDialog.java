/*
 * A subject picker that builds its own AsyncTaskLoader to fill the list. The loader runs
 * Subject.queryDisplaySubjects with the argument 2. It keeps only rows below id 900000 whose ZTYPE
 * is none of seven listed names, and builds Subject objects drawn with white text. showDialog
 * creates the dialog with a boolean argument set to true and shows it under its class-name tag.
 */
package com.velbevik.view.fragment.guidebrowser;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Subject;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Symbols;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.share.SubjectPickerDialog;
import com.tahiti.R;

import java.util.ArrayList;

public class SubjectLoaderDialog extends SubjectPickerDialog {


    public static void showDialog(FragmentManager fragmentManager) {
        // The same class-name tag goes to DialogHelper.presentFragment and to show.
        DialogHelper.presentFragment(fragmentManager, SubjectLoaderDialog.class.toString());
        SubjectLoaderDialog dialog = new SubjectLoaderDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle arguments = new Bundle();
        arguments.putBoolean("facebook-session", true);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, SubjectLoaderDialog.class.toString());
    }

    // Utils

    @Override
    public final Loader<ArrayList<Subject>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<Subject>>(this.getActivity()) {

            @Override
            public final ArrayList<Subject> loadInBackground() {
                return queryLoaderSubjects();
            }

            private ArrayList<Subject> queryLoaderSubjects() {
                final ArrayList<Subject> subjects = new ArrayList<>();
                // A null cursor yields an empty list, and try-with-resources closes any cursor it
                // gets.
                try (final Cursor subjectsCursor = Subject.queryDisplaySubjects(2, SuggestionDao.getInstance(SubjectLoaderDialog.this.getContext()))) {
                    while (subjectsCursor != null && subjectsCursor.moveToNext()) {
                        try {
                            final int id = subjectsCursor.getInt(subjectsCursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                            final String type = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZTYPE"));
                            // A row is kept only when its id is below 900000 and its type matches
                            // none of the seven names, ignoring case. A null ZTYPE passes every
                            // check, since equalsIgnoreCase(null) is false. Example: "Tour" is
                            // dropped, while "museum" is kept.
                            if (id < 900000 &&
                                    !"coupon".equalsIgnoreCase(type) &&
                                    !"tour".equalsIgnoreCase(type) &&
                                    !"activity".equalsIgnoreCase(type) &&
                                    !"event".equalsIgnoreCase(type) &&
                                    !"practical_info".equalsIgnoreCase(type) &&
                                    !"picture".equalsIgnoreCase(type) &&
                                    !"advertising".equalsIgnoreCase(type)) {

                                final String color = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZA_MAINCOLOR"));
                                final String symbol = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZSYMBOL"));
                                Subject subject = new Subject();
                                subject.symbol = TextUtils2.isBlank(symbol) ? Symbols.symbol : symbol;
                                subject.name = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                                subject.id = id;
                                // A null or malformed color throws here, and the inner catch logs
                                // it and skips only that row.
                                subject.color = Color.parseColor(color);
                                // Every kept row gets white text here, while the queries in the
                                // other dialogs reuse the subject color.
                                subject.textColor = Color.WHITE;
                                subjects.add(subject);
                            }
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                        }
                    }
                } catch (Exception e) {
                    // A failure outside a row, such as in the query, returns whatever rows were
                    // collected before it.
                    ExceptionReporter.logException(e, false);
                }
                return subjects;
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not load on its own when started. forceLoad runs
                // loadInBackground every time loading starts, without reusing an earlier result.
                forceLoad();
            }
        };
    }
}
