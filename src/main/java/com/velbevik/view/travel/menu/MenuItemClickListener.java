/*
 * Routes a tap on a voyage menu row by the view's tag. A tag equal to the More string resource
 * opens the remaining trip choices, and a DeepLink tag is passed on as the selected item. Any
 * other tag, or none at all, is ignored.
 */
package com.velbevik.view.travel.menu;

import android.view.View;

import com.velbevik.deeplink.DeepLink;
import com.tahiti.R;

import java.util.ArrayList;

final class MenuItemClickListener implements View.OnClickListener {
    private final VoyageItemsAdapter.OnVisitSelectedListener listener;
    private final int count;
    private final ArrayList items;

    public MenuItemClickListener(final VoyageItemsAdapter.OnVisitSelectedListener listener, final int count, final ArrayList items) {
        this.listener = listener;
        this.count = count;
        this.items = items;
    }

    @Override
    public final void onClick(final View view) {
        final Object tag = view.getTag();
        if (tag != null) {
            if (tag instanceof Integer) {
                if ((Integer) tag == R.string.More) {
                    // count includes the More row, so count - 1 is the number of links already
                    // shown; for example, with 5 rows the More row is the fifth and 4 links were
                    // displayed.
                    listener.showNewTripChoices(count - 1, items);
                }
            } else if (tag instanceof DeepLink) {
                listener.onItemSelected((DeepLink) tag);
            }
        }
    }
}
