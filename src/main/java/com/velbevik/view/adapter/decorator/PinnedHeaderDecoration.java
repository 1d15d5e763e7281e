/*
 * Draws a pinned section header over a RecyclerView using a DirectViewProvider built on the
 * constructor's adapter. The RecyclerView's current adapter must be non-empty, sectioned and
 * sticky before anything is drawn. After that check, every lookup goes to the stored adapter. The
 * header id of the first child's section keys the view lookup and is compared with each later
 * header row's section id. The next section's header therefore pushes the pinned header up and
 * replaces it once it reaches the top.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.cache.DirectViewProvider;
import com.velbevik.view.adapter.decorator.cache.ViewProvider;

/**
 * Draws the header of the current section pinned at the top of the list.
 */
public final class PinnedHeaderDecoration extends RecyclerView.ItemDecoration {
    private final SectionedAdapter adapter;

    private final ViewProvider headerCache;

    /**
     * Lookups use this adapter, while the checks in onDrawOver(...) use the RecyclerView's current adapter.
     */
    public PinnedHeaderDecoration(final SectionedAdapter adapter) {
        this.adapter = adapter;
        headerCache = new DirectViewProvider(adapter);
    }

    @Override
    public void onDrawOver(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        getClass().getName();

        final RecyclerView.Adapter adapter = parent.getAdapter();

        if (adapter == null || adapter.getItemCount() <= 0) {
            return;
        } else if (!(adapter instanceof SectionedAdapter)) {
            return;
        } else if (!((SectionedAdapter) adapter).isStickyEnabled()) {
            return;
        }

        View headerView = parent.getChildAt(0);
        int headerPosition = parent.getChildAdapterPosition(headerView);
        // Both the view lookup and the header id use the section index, not the adapter position.
        int sectionPosition = this.adapter.getSectionForPosition(headerPosition);
        int headerType = (int)this.adapter.getHeaderId(sectionPosition);
        // re-use existing header if possible
        if (!this.adapter.isHeaderPosition(headerPosition)) {
            // When the first child is already a header row it is drawn as it is.
            headerView = headerCache.getView(parent, headerType, sectionPosition);
        }

        final int saveCount = c.save();
        for (int i = 1; i < parent.getChildCount(); i++) {
            final View potentialView = parent.getChildAt(i);
            headerPosition = parent.getChildAdapterPosition(potentialView);
            if (this.adapter.isHeaderPosition(headerPosition) && headerType != this.adapter.getHeaderId(this.adapter.getSectionForPosition(headerPosition))) {
                // No offset here: the push starts once the next header's top is within the pinned
                // header's height; for example, a top of 20 with a height of 48 moves it up 28 px.
                int y = potentialView.getTop();
                if (y <= 0) {
                    // The incoming header has reached the top, so only it is drawn.
                    potentialView.draw(c);
                    c.restoreToCount(saveCount);
                    return;
                } else {
                    final int height1 = headerView.getHeight();
                    if (y <= height1) {
                        c.translate(0, y - height1);
                    }
                    break;
                }
            }
        }
        headerView.draw(c);
        c.restoreToCount(saveCount);
    }
}
