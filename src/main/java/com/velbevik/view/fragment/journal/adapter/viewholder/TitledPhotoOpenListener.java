/*
 * Click handler for a titled photo row: it opens the picture dialog through the callbacks with the
 * holder's poiId and createdAt, read at click time from its latest bind.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;

final class TitledPhotoOpenListener implements View.OnClickListener {
    private final RowActionListener callbacks;
    private final TitledPhotoHolder holder;

    public TitledPhotoOpenListener(TitledPhotoHolder holder, RowActionListener callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View view) {
        this.callbacks.showPictureDialog(this.holder.poiId, this.holder.createdAt);
    }
}
