/*
 * Click handler for a thumbnail: it plays ViewUtils.bounceAnimate on the tapped view, then passes
 * the holder's position to the listener when one was given.
 */
package com.velbevik.view.gallery;

import android.view.View;

import com.velbevik.tools.ViewUtils;

final class ThumbnailClickListener implements View.OnClickListener {
    private final ThumbnailViewHolder holder;
    private final ItemClickListener listener;

    public ThumbnailClickListener(ThumbnailViewHolder holder, ItemClickListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        ThumbnailViewHolder holder = this.holder;
        ItemClickListener listener = this.listener;
        ViewUtils.bounceAnimate(v);
        if (listener != null) {
            // The position is read at click time, so it is whatever onBindViewHolder last stored.
            listener.onItemClick(holder.position);
        }
    }
}
