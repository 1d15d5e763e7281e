/*
 * Click handler for a video row: it hands openVideo the holder's video and image names, both share
 * ids and localId from its latest bind, plus the callbacks' getUserId read at click time.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;

final class VideoClickListener implements View.OnClickListener {
    private final RowActionListener callbacks;
    private final VideoHolder holder;

    public VideoClickListener(VideoHolder holder, RowActionListener callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View view) {
        this.callbacks.openVideo(this.holder.videoFileName, this.holder.imageFileName, this.holder.journalShareId, this.holder.itemShareId, this.callbacks.getUserId(), this.holder.localId);
    }
}
