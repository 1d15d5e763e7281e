/*
 * Binds note entries: a subject icon in the subjects typeface, an optional header with the place
 * name, the note text, and a delete button shown only in edit mode for editable entries. The row
 * click listener is installed through attachClick, which subclasses can override.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.tahiti.R;

public class NoteHolder extends DateHolder {
    private final View deleteButton;
    private final ViewGroup headerLayout;
    private final TextView noteView;
    private final IconTextView subjectIcon;
    private final TextView titleView;
    /**
     * Kept from the last bind for NoteOpenListener, which passes it together with poiId to
     * showPictureDialog.
     */
    long createdAt;

    public NoteHolder(View view, RowActionListener rowActionListener) {
        super(view);
        // attachClick is called from this constructor, so an override runs before any subclass
        // field initializers or constructor body and must not rely on subclass state.
        attachClick(view, rowActionListener);
        this.subjectIcon = view.findViewById(R.id.iconSubjectIV);
        this.subjectIcon.setTypeface(Typefaces.getMtripSubjectsFont(view.getContext().getApplicationContext()));
        this.deleteButton = view.findViewById(R.id.deleteBtn);
        this.headerLayout = view.findViewById(R.id.headerLL);
        this.titleView = view.findViewById(R.id.titleTV);
        this.noteView = view.findViewById(R.id.noteTV);
        this.deleteButton.setOnClickListener(new NoteDeleteListener(this, rowActionListener));
    }

    public void attachClick(View view, RowActionListener callback) {
        view.setOnClickListener(new NoteOpenListener(this, callback));
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.DateHolder, com.velbevik.view.fragment.journal.adapter.viewholder.CreatorHolder, com.velbevik.view.fragment.journal.adapter.viewholder.BaseHolder
    public final void bind(JournalEntry entry, boolean editMode) {
        super.bind(entry, editMode);
        this.createdAt = entry.createdAt;
        this.subjectIcon.setText(entry.smbName);
        String name = entry.poiName;
        ViewUtils.setTextOrHide(this.titleView, name);
        // Header visibility is set in both branches because recycled holders keep the previous
        // row's state; a blank name hides the whole header.
        if (!TextUtils2.isBlank(name)) {
            this.headerLayout.setVisibility(View.VISIBLE);
        } else {
            this.headerLayout.setVisibility(View.GONE);
        }
        ViewUtils.setTextOrHide(this.noteView, entry.text);
        if (editMode && canEdit()) {
            this.deleteButton.setVisibility(View.VISIBLE);
            return;
        }
        this.deleteButton.setVisibility(View.GONE);
    }
}
