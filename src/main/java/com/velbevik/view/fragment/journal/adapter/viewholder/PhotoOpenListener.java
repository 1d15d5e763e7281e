/*
 * Click handler for a whole photo row: it opens the edit dialog through the row callbacks for the
 * localId the holder received in its latest bind.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;

final class PhotoOpenListener implements View.OnClickListener {
    private final RowActionListener callbacks;
    private final PhotoHolder holder;

    public PhotoOpenListener(PhotoHolder holder, RowActionListener callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View view) {
        this.callbacks.showEditDialog(this.holder.localId);
    }
}
