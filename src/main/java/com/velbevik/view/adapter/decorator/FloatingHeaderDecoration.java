/*
 * Draws a sticky section header on top of a RecyclerView. Header views come from a
 * StableIdViewProvider built on the constructor's adapter. The sticky and header checks use the
 * RecyclerView's current adapter. When the first visible child is not a header row, a provided
 * view stands in for it. The next section's header row pushes that view up, and an offset moves
 * the point where the push starts. equals compares only the identity value.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.cache.StableIdViewProvider;
import com.velbevik.view.adapter.decorator.cache.ViewProvider;

/**
 * Draws the header of the current section at the top of the list, shifted by an offset.
 */
public final class FloatingHeaderDecoration extends RecyclerView.ItemDecoration {

    private final ViewProvider headerCache;

    /**
     * Added to the next header's top before both checks; for example, an offset of 20 with a top
     * of -10 gives 10, so the header is pushed instead of replaced.
     */
    private final float offset;

    /**
     * Read only by equals.
     */
    private final int identity;

    public FloatingHeaderDecoration(final SectionedAdapter adapter, final float offset, final int identity) {
        headerCache = new StableIdViewProvider(adapter);
        this.offset = offset;
        this.identity = identity;
    }

    @Override
    public void onDrawOver(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        getClass().getName();

        final RecyclerView.Adapter adapter = parent.getAdapter();

        // Draws nothing when the adapter is missing, empty, not a SectionedAdapter, or not sticky.
        if (adapter == null || adapter.getItemCount() <= 0) {
            return;
        } else if (!(adapter instanceof SectionedAdapter)) {
            return;
        }

        final SectionedAdapter stickyAdapter = (SectionedAdapter) adapter;

        if (!stickyAdapter.isStickyEnabled()) {
            return;
        }

        View headerView = parent.getChildAt(0);
        int headerPosition = parent.getChildAdapterPosition(headerView);
        int headerType;
        // re-use existing header if possible
        if (!stickyAdapter.isHeaderPosition(headerPosition)) {
            // For a non-header first child, the cache key comes from getItemHeaderType of that position
            // and not from the header id.
            headerType = (int)stickyAdapter.getItemHeaderType(headerPosition);
            headerView = headerCache.getView(parent, headerType, headerPosition);
        } else {
            headerType = (int)stickyAdapter.getHeaderId(headerPosition);
        }

        final int saveCount = c.save();
        for (int i = 1; i < parent.getChildCount(); i++) {
            final View potentialView = parent.getChildAt(i);
            headerPosition = parent.getChildAdapterPosition(potentialView);
            // Later header rows are mapped to their section first, and that section's header id is
            // compared with headerType.
            if (stickyAdapter.isHeaderPosition(headerPosition) && headerType != stickyAdapter.getHeaderId(stickyAdapter.getSectionForPosition(headerPosition))) {
                float y = potentialView.getTop() + offset;
                if (y <= 0) {
                    // The incoming header has reached the top, so it is drawn alone and the canvas
                    // is restored before returning.
                    potentialView.draw(c);
                    c.restoreToCount(saveCount);
                    return;
                } else {
                    final float height = headerView.getHeight();
                    if (y <= height) {
                        // Example: a 48 px header and a y of 30 move the canvas by -18.
                        c.translate(0, y - height);
                    }
                    break;
                }
            }
        }
        headerView.draw(c);
        c.restoreToCount(saveCount);
    }

    @Override
    public boolean equals(final Object obj) {
        // Two instances built with the same identity are equal whatever their adapter or offset.
        return (obj instanceof FloatingHeaderDecoration && ((FloatingHeaderDecoration) obj).identity == identity);
    }
}
