/*
 * Adds a date label to the creator holder and fills it from the entry's date text on each bind.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.tahiti.R;

class DateHolder extends CreatorHolder {
    private final TextView dateView;

    protected DateHolder(View view) {
        super(view);
        this.dateView = view.findViewById(R.id.dateTV);
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.CreatorHolder, com.velbevik.view.fragment.journal.adapter.viewholder.BaseHolder
    protected void bind(JournalEntry entry, boolean editMode) {
        super.bind(entry, editMode);
        if (!TextUtils2.isBlank(entry.dateText)) {
            this.dateView.setText(entry.dateText);
            this.dateView.setVisibility(View.VISIBLE);
            return;
        }
        // A blank date hides the label with INVISIBLE rather than GONE, so the label keeps its
        // space; both branches set visibility because a recycled holder keeps the last row's
        // state.
        this.dateView.setVisibility(View.INVISIBLE);
    }
}
