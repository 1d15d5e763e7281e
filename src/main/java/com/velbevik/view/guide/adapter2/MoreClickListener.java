/*
 * Handles taps on the trailing "more" tile of the horizontal list by reaching the outer
 * MoreListHolder through the adapter and calling onClose on its geofence listener.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

final class MoreClickListener implements View.OnClickListener {
    private final MoreListHolder.MoreListAdapter adapter;
    @Override
    public final void onClick(View view) {
        final MoreListHolder holder = adapter.holder;
        holder.listener.onClose();
    }

    public MoreClickListener(final MoreListHolder.MoreListAdapter adapter) {
        this.adapter = adapter;
    }
}
