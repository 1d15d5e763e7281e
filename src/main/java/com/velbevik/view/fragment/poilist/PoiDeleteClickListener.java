/*
 * Forwards a delete button click to PoiItemListener.onDeleteClick with the holder's poiId. The id
 * is read at click time, so a reused holder reports the POI from its latest bind. The boolean
 * result is ignored.
 */
package com.velbevik.view.fragment.poilist;

import android.view.View;

/**
 * On click listener for the delete button
 */
final class PoiDeleteClickListener implements View.OnClickListener {
    
    private final PoiViewHolder poiView;
    private final PoiViewHolder.PoiItemListener listener;
    
    public PoiDeleteClickListener(final PoiViewHolder convertView, final PoiViewHolder.PoiItemListener listener) {
        this.poiView = convertView;
        this.listener = listener;
    }

    @Override
    public final void onClick(final View v) {
        listener.onDeleteClick(poiView.poiId);
    }
}
