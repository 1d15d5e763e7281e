/*
 * Click handler for an image row's share button: it passes the holder's current imageFileName to
 * the callbacks' openJournal, so the value reflects the most recent bind.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;

final class ImageShareListener implements View.OnClickListener {
    private final RowActionListener callbacks;
    private final ImageHolder holder;

    public ImageShareListener(ImageHolder holder, RowActionListener callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View view) {
        this.callbacks.openJournal(this.holder.imageFileName);
    }
}
