package com.velbevik.view.adapter.decorator;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives the last row its own bottom offset and every other row the regular one.
 */
public final class LastItemSpacingDecoration extends RecyclerView.h {

    final int lastBottom;

    final int bottom;

    public LastItemSpacingDecoration(final int lastBottom, final int bottom) {
        this.lastBottom = lastBottom;
        this.bottom = bottom;
    }

    @Override
    public void a(final Rect outRect, final View view, final RecyclerView parent,
                  final RecyclerView.t state) {
        super.a(outRect, view, parent, state);
        final int itemCount = state.a();
        final int pos = RecyclerView.d(view);
        // When state.a() is 0, every row gets the regular bottom.
        if (itemCount > 0 && pos == itemCount - 1) {
            outRect.bottom = lastBottom;
        } else {
            outRect.bottom = bottom;
        }
    }
}
