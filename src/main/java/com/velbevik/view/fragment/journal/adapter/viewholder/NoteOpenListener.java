/*
 * Click handler for a note row: it opens the picture dialog through the callbacks with the
 * holder's poiId and createdAt, both read at click time from the latest bind.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;

final class NoteOpenListener implements View.OnClickListener {
    private final RowActionListener callbacks;
    private final NoteHolder holder;

    public NoteOpenListener(NoteHolder holder, RowActionListener callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View view) {
        this.callbacks.showPictureDialog(this.holder.poiId, this.holder.createdAt);
    }
}
