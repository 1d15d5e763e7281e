/*
 * Sets item offsets for sectioned grids. With one span or fewer it behaves as a list, and only the
 * last adapter item gets bottom spacing. Otherwise header rows are left alone. Full-span items get
 * side spacing only when sticky headers are enabled. Every other cell gets a quarter of the
 * spacing on all four sides. Span data comes from GridLayoutManager params when present, or is
 * derived from the index within the section.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final SectionedAdapter adapter;

    private final int spanCount;

    private final int spacing;

    public GridSpacingDecoration(final int spacing, final SectionedAdapter adapter) {
        this.adapter = adapter;
        this.spacing = spacing;
        // The span count is read once here, so a later change in the adapter is not seen.
        spanCount = adapter.getSpanCount();
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                  final RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        if (spanCount <= 1) {
            // when rendering lists, only show spacing after the last one
            final RecyclerView.Adapter adapter = parent.getAdapter();
            // Rows other than the last get 0, and so does every row when the adapter is absent or
            // empty.
            if (adapter == null || adapter.getItemCount() <= 0 || position != adapter.getItemCount() - 1) {
                outRect.bottom = 0;
            } else {
                outRect.bottom = spacing;
            }
            return;
        }
        if (this.adapter.isHeaderPosition(position)) {
            // Headers return early and keep whatever offsets the rect already holds.
            return;
        }

        final int adjustedPos = this.adapter.getItemIndexInSection(position);

        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        final int spanSize;
        final int spanIndex;
        if (lp instanceof GridLayoutManager.LayoutParams) {
            spanSize = ((GridLayoutManager.LayoutParams) lp).getSpanSize();
            spanIndex = ((GridLayoutManager.LayoutParams) lp).getSpanIndex();
        } else {
            spanSize = 1;
            // Without grid params each item counts as one span wide; for example, section index 5
            // with 3 spans gives span index 2.
            spanIndex = adjustedPos % spanCount;
        }

        final boolean isStickyGrid = this.adapter.isStickyEnabled();

        // A span size of 0 or less, or a negative span index, adds no offsets.
        if (spanSize <= 0 || spanIndex < 0) {
            return;
        }
        if (spanSize == spanCount) {
            // this item consumes the whole span. so don't worry about spacing
            if (!isStickyGrid) {
                return;
            } else {
                outRect.left = spacing;
                outRect.right = spacing;
                return;
            }
        }

        // no bottom for grid items
        outRect.bottom = 0;

        if (spanCount < 2) {
            if (adjustedPos == 0) {
                outRect.top = 0;
            } else {
                outRect.left = spacing;
                outRect.right = spacing;
            }
        } else {
            // Example: a spacing of 16 gives 4 px on the top, bottom, left and right of every
            // cell.
            final int eigth = spacing / 4;
            outRect.bottom = eigth;
            if (adjustedPos < spanCount) {
                outRect.top = eigth;
                outRect.left = eigth;
                outRect.right = eigth;
            } else {
                outRect.left = eigth;
                outRect.right = eigth;
                outRect.top = eigth;
            }
        }
    }
}
