/*
 * Handles a tap on a SubjectListDialog row. Distance rows wait for a coarse location fix before
 * they are selected; every other row toggles, notifies and closes the dialog at once.
 */
package com.velbevik.view.fragment.picker;

import android.view.View;

final class ItemClickListener
    implements View.OnClickListener {

    private final SubjectListDialog.SubjectViewHolder holder;

    public ItemClickListener(final SubjectListDialog.SubjectViewHolder holder) {

        super();
        this.holder = holder;
    }

    @Override
    public final void onClick(final View view) {

        if ("distance".equalsIgnoreCase(holder.item.subjectType)) {
            // The row is parked on the dialog so that onLocationFound can finish the selection
            // later.
            holder.dialog.selectedItem = holder.item;
            holder.dialog.requestCoarseLocation();
            return;
        }
        holder.item.enabled = !holder.item.enabled;
        // notify result
        holder.dialog.notifyCallback(holder.item);
        holder.dialog.dismiss();
    }
}
