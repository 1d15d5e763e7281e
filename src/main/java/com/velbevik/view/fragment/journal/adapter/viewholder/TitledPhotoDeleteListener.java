/*
 * Click handler for a titled photo row's delete button: it asks the row callbacks to delete the
 * entry by the localId the holder copied in its latest bind.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;

final class TitledPhotoDeleteListener implements View.OnClickListener {
    private final RowActionListener callbacks;
    private final TitledPhotoHolder holder;

    public TitledPhotoDeleteListener(TitledPhotoHolder holder, RowActionListener callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View view) {
        this.callbacks.deleteEntry(this.holder.localId);
    }
}
