/*
 * Adds creator and sync view lookups and two resolved colors to the base holder; its bind adds
 * nothing beyond the base holder's copy of the entry's identifiers.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.tahiti.R;

class CreatorHolder extends BaseHolder {
    private final TextView creatorNameView;
    private final TextView iconCreatorView;
    private final TextView iconSyncView;
    protected final int lightGreyColor;
    protected final int mainColor;

    protected CreatorHolder(View view) {
        super(view);
        // findViewById returns null when the inflated layout has no view with the given id, so
        // these fields can be null for layouts without creator views.
        this.creatorNameView = view.findViewById(R.id.creatorNameTV);
        this.iconCreatorView = view.findViewById(R.id.iconCreatorTV);
        this.iconSyncView = view.findViewById(R.id.iconSyncTV);
        // Both colors are resolved once here from the holder's context as ARGB ints and kept for
        // the holder's lifetime.
        this.mainColor = ContextCompat.getColor(view.getContext(), R.color.mainColor);
        this.lightGreyColor = ContextCompat.getColor(view.getContext(), R.color.ultraLightGreyColor);
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.BaseHolder
    protected void bind(JournalEntry entry, boolean editMode) {
        super.bind(entry, editMode);
    }
}
