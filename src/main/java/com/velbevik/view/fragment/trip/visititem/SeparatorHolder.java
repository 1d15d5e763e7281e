package com.velbevik.view.fragment.trip.visititem;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velbevik.dao.DatabaseAccess;
import com.tahiti.R;

/**
 * Header row of a day period. It shows the title in upper case and a placeholder when the period
 * holds no place.
 */
public final class SeparatorHolder extends VisitItemHolder {

    public final TextView separatorView;
    public final View emptyView;

    public SeparatorHolder(View view) {
        super(view);
        separatorView = view.findViewById(R.id.separatorLL);
        emptyView = view.findViewById(R.id.emptyView);
    }

    @Override
    public final void bindCursor(Cursor cursor) {
        super.bindCursor(cursor);
        separatorView.setText(title.toUpperCase());
        // Both branches set visibility because holders are recycled. A HAS_POI_ITEM of 0 shows the
        // empty view, and any other value hides it.
        if (DatabaseAccess.getIntColumn(cursor, "HAS_POI_ITEM") == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
