/*
 * Forwards a tapped ancillary row's price level and category to a guide listener, and does nothing
 * when no listener was supplied.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

import com.velbevik.view.guide.adapter.GuideListener;

final class ItemClickHandler implements View.OnClickListener {
    private final AncillaryRowHolder row;
    private final GuideListener listener;
    @Override
    public final void onClick(View view) {
        // Both values are read from the row when the click happens, not when the handler is built.
        final AncillaryRowHolder row1 = row;
        final GuideListener listener1 = listener;
        if (listener1 != null) {
            listener1.onUpdate(row1.priceLevel, row1.category);
        }
    }

    public ItemClickHandler(final AncillaryRowHolder row, final GuideListener listener) {
        this.row = row;
        this.listener = listener;
    }

}
