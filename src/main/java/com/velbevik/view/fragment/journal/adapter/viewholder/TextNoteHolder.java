/*
 * A note holder whose row click, installed from NoteHolder's constructor through this override,
 * opens the note dialog only for editable entries; binding is NoteHolder's, unchanged.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;

public final class TextNoteHolder extends NoteHolder {
    public TextNoteHolder(View view, RowActionListener rowActionListener) {
        super(view, rowActionListener);
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.NoteHolder
    public final void attachClick(View view, RowActionListener callback) {
        view.setOnClickListener(new TextNoteClickListener(this, callback));
    }
}
