/*
 * Holder for one gallery thumbnail: it finds the picture_if image view and attaches a click
 * listener that reads this holder's position.
 */
package com.velbevik.view.gallery;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.component.ImageViewWithCallBack;
import com.tahiti.R;

final class ThumbnailViewHolder extends RecyclerView.ViewHolder {
    public ImageViewWithCallBack thumbnailView;
    /**
     * Set by ThumbnailAdapter on every bind and reported by clicks.
     */
    int position;

    public ThumbnailViewHolder(View v, ItemClickListener listener) {
        super(v);
        thumbnailView = (ImageViewWithCallBack) v.findViewById(R.id.picture_if);
        v.setOnClickListener(new ThumbnailClickListener(this, listener));
    }
}
