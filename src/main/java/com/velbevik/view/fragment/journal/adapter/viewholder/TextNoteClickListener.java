/*
 * Click handler for text note rows: it opens the note dialog for the holder's localId only when
 * canEdit, evaluated at click time from the latest bind, allows; otherwise the tap does nothing.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;

final class TextNoteClickListener implements View.OnClickListener {
    private final TextNoteHolder holder;
    private final RowActionListener callbacks;

    public TextNoteClickListener(TextNoteHolder holder, RowActionListener callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TextNoteHolder holder = this.holder;
        RowActionListener callbacks = this.callbacks;
        if (holder.canEdit()) {
            callbacks.showNoteDialog(holder.localId);
        }
    }
}
