/*
 * Adds an optional share button; when canShare is false the button is hidden for good, and for
 * shareable rows each bind hides it in edit mode and shows it otherwise.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.tahiti.R;

abstract class ShareHolder extends DateHolder {
    protected final View shareButton;

    protected abstract boolean canShare();

    protected ShareHolder(View view) {
        super(view);
        this.shareButton = view.findViewById(R.id.shareBtn);
        // canShare runs here before subclass fields are initialized, so overrides must not use
        // subclass state; a layout without the share id leaves shareButton null.
        if (!canShare() && this.shareButton != null) {
            this.shareButton.setVisibility(View.GONE);
        }
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.DateHolder, com.velbevik.view.fragment.journal.adapter.viewholder.CreatorHolder, com.velbevik.view.fragment.journal.adapter.viewholder.BaseHolder
    protected void bind(JournalEntry entry, boolean editMode) {
        super.bind(entry, editMode);
        if (canShare() && this.shareButton != null) {
            this.shareButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        }
    }
}
