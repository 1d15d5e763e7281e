/*
 * Gives the row at the last adapter position of the current state lastBottom pixels below it, and
 * gives every other row bottom pixels. The superclass call leaves the other sides at 0.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class LastItemSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * Bottom offset used only for the last row.
     */
    final int lastBottom;

    final int bottom;

    public LastItemSpacingDecoration(final int lastBottom, final int bottom) {
        this.lastBottom = lastBottom;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                  final RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int itemCount = state.getItemCount();
        final int pos = parent.getChildAdapterPosition(view);
        // When state.getItemCount() is 0, every row gets the regular bottom.
        if (itemCount > 0 && pos == itemCount - 1) {
            outRect.bottom = lastBottom;
        } else {
            outRect.bottom = bottom;
        }
    }
}
