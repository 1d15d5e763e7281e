package com.velbevik.view.fragment.trip.visititem;

import android.view.View;

import com.velbevik.view.fragment.trip.visitswitch.VisitSwitchHost;

final class ItemClickListener implements View.OnClickListener {
    private final PoiItemHolder holder;
    private final VisitSwitchHost callback;

    ItemClickListener(PoiItemHolder holder, VisitSwitchHost callback) {
        this.holder = holder;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // Clicks on visits made by another creator are ignored. A creatorId of 0 or less is
        // editable, as for the drag handle.
        if (holder.creatorId <= 0 || holder.creatorId == holder.userId) {
            this.callback.saveVisit(holder.dayNumber, holder.dayPeriod, holder.subjectId, holder.itemId, holder.visitPk, holder.title);
        }
    }
}
