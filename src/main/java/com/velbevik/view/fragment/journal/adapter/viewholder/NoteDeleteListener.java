/*
 * Click handler for a note row's delete button: it asks the row callbacks to delete the entry by
 * the localId the holder copied during its latest bind.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;

final class NoteDeleteListener implements View.OnClickListener {
    private final RowActionListener callbacks;
    private final NoteHolder holder;

    public NoteDeleteListener(NoteHolder holder, RowActionListener callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View view) {
        this.callbacks.deleteEntry(this.holder.localId);
    }
}
