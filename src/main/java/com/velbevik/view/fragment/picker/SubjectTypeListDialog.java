/*
 * Reuses the SubjectListDialog picker but lists the sort keys for a subject type string instead of
 * a subject id. The type comes from the arguments and takes effect through the queryItems
 * override.
 */
package com.velbevik.view.fragment.picker;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Subject;
import com.velbevik.view.fragment.dialog.DialogHelper;

public class SubjectTypeListDialog
    extends SubjectListDialog {

    private String subjectType;

    /**
     * Unlike the other pickers, this one sets no dialog style before showing.
     */
    public static void showSubjectTypePicker(final FragmentManager fragmentManager, final String subjectType) {
        final String dialogTag = SubjectTypeListDialog.class.toString();
        DialogHelper.presentFragment(fragmentManager, dialogTag);
        final SubjectTypeListDialog dialog = new SubjectTypeListDialog();
        final Bundle arguments = new Bundle();
        arguments.putString("subject_type", subjectType);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, dialogTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be present, and showSubjectTypePicker sets them. The parent's subject id
        // then reads as 0, which this query does not use.
        subjectType = args.getString("subject_type");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.subjectType = null;
    }

    @Override
    protected final Cursor queryItems() {
        return Subject.querySortKeysForType(SuggestionDao.getInstance(getContext()), subjectType);
    }
}
