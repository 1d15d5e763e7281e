package com.velbevik.view.fragment.share;

import android.view.View;

import androidx.fragment.app.FragmentManager;

/**
 * Hands the subject of the tapped row to the picker dialog the row belongs to.
 */
final class SubjectClickListener implements View.OnClickListener {
    private final SubjectPickerDialog.SubjectViewHolder holder;

    public SubjectClickListener(SubjectPickerDialog.SubjectViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        // subjectId is the one of the item bound last, since holders are recycled.
        ((SubjectPickerDialog) FragmentManager.findFragment(v)).onSubjectChosen(holder.subjectId);
    }
}
