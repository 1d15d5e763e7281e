/*
 * Click handler for a whole image row: it opens the edit dialog through the row callbacks for the
 * localId set by the holder's latest bind.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;

final class ImageOpenListener implements View.OnClickListener {
    private final RowActionListener callbacks;
    private final ImageHolder holder;

    public ImageOpenListener(ImageHolder holder, RowActionListener callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View view) {
        this.callbacks.showEditDialog(this.holder.localId);
    }
}
