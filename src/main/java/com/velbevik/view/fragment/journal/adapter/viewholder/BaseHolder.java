/*
 * Holds an entry's identifiers after each bind so that click listeners can read them, and decides
 * from them whether the row may be edited.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.journal.model.JournalEntry;

class BaseHolder extends RecyclerView.ViewHolder {
    public int creatorId;
    protected boolean isShared;
    public String localId;
    public int poiId;
    public int shareId;
    protected final int screenWidth;

    protected BaseHolder(View view) {
        super(view);
        screenWidth = AppSettings.getShareId(view.getContext());
    }

    protected void bind(JournalEntry entry, boolean editMode) {
        poiId = entry.poiId;
        localId = entry.idLocal;
        creatorId = entry.creatorId;
        isShared = entry.valid;
        shareId = entry.idShare;
    }

    /**
     * A shared entry with a positive shareId is editable only when creatorId equals a positive
     * screenWidth; e.g. with screenWidth 5, creatorId 5 gives true and creatorId 9 gives false.
     */
    protected final boolean canEdit() {
        return !isShared || shareId <= 0 || (screenWidth > 0 && creatorId == screenWidth);
    }
}
