/*
 * Passes a click on a row's geofence control on to the listener of the outer list holder, with
 * that row's ids and its position.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

final class GeofenceChangeClickListener implements View.OnClickListener {
    private final MoreListHolder.MoreListAdapter.ItemHolder holder;
    @Override
    public final void onClick(View view) {
        final MoreListHolder.MoreListAdapter.ItemHolder holder = this.holder;
        // The position is read when the click happens rather than stored with the ids.
        holder.adapter.holder.listener.onGeofenceChanged(
                holder.rowId,
                holder.subjectId,
                holder.getAdapterPosition()
        );
    }

    public GeofenceChangeClickListener(final MoreListHolder.MoreListAdapter.ItemHolder holder) {
        this.holder = holder;
    }
}
