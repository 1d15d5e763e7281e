/*
 * Adds a divider line and bottom spacing to every row whose view holder does not implement
 * HeaderMarker. getItemOffsets reserves the gap below each row. onDrawOver then paints a line at
 * each row's bottom edge, at the top of that gap. It skips the row at the last adapter position in
 * the current state.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a 1 px line under every non-header row except the row at position state.getItemCount() minus 1, and
 * reserves spacing below non-header rows.
 */
public final class DividerDecoration extends RecyclerView.ItemDecoration {

    final int color;

    /**
     * Lines start this many pixels from the left edge and run to the parent's full width.
     */
    final int leftInset;

    /**
     * Pixels reserved below each non-header row; headers get 0.
     */
    final int spacing;

    public DividerDecoration(final int color, final int leftInsetPX, final int spacingPX) {
        this.color = color;
        leftInset = leftInsetPX;
        spacing = spacingPX;
    }

    @Override
    public void onDrawOver(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {

        final int size = state.getItemCount();
        final int bottom = parent.getChildCount();
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(color);

        final int right = parent.getWidth();
        for (int i = 0; i < bottom; i++) {
            final View child = parent.getChildAt(i);

            // don't draw a divider for header items
            final RecyclerView.ViewHolder rvh = parent.getChildViewHolder(child);
            if (rvh instanceof HeaderMarker) {
                continue;
            }

            // A missing view holder gives -1, which never matches the last position when the count
            // is positive, so that row still gets a line.
            final int position = rvh != null ? rvh.getAdapterPosition() : -1;
            // When state.getItemCount() is 0 or less, every non-header child gets a line.
            if (size <= 0 || position != size - 1) {
                final int thickness = 1;
                final int alignBottom = child.getBottom();
                // The rectangle is 1 px tall, spans leftInset to the parent width, and starts at
                // the child's bottom edge.
                c.drawRect(leftInset, alignBottom, right, alignBottom + thickness, paint);
            }
        }
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                  final RecyclerView.State state) {
        if (parent.getChildViewHolder(view) instanceof HeaderMarker) {
            outRect.bottom = 0;
        } else {
            outRect.bottom = spacing;
        }
        // Only the bottom varies; the other three sides are always reset to 0.
        outRect.top = 0;
        outRect.left = 0;
        outRect.right = 0;
    }
}
