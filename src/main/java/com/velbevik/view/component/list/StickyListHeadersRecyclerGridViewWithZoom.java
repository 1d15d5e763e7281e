/*
 * A list whose only real change is that it reports horizontal scrolling as never possible; the
 * vertical-scroll and nested-scrolling overrides just call the parent.
 */
package com.velbevik.view.component.list;

import android.content.Context;
import android.util.AttributeSet;

public class StickyListHeadersRecyclerGridViewWithZoom extends StickyListHeadersRecyclerGridView {

    public StickyListHeadersRecyclerGridViewWithZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersRecyclerGridViewWithZoom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return super.canScrollVertically(direction);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        super.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Answers false for both directions, so parents and touch handling checking sideways
        // scroll see that this list cannot scroll horizontally.
        return false;
    }
}
