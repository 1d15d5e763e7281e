/*
 * Widens the base class's canScroll answer so that a nested HorizontalScrollView whose first child
 * is wider than the view itself also counts as scrollable, and reports not scrollable whenever any
 * exception occurs.
 */
package com.android.mtrip.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.ViewPagerFixed;

public class ViewPagerHorizontalScroll extends ViewPagerFixed {
    public ViewPagerHorizontalScroll(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Also treats a HorizontalScrollView whose content is wider than itself as scrollable
    @Override
    public final boolean canScroll(View view, boolean checkView, int dx, int x, int y) {
        try {
            if (!super.canScroll(view, checkView, dx, x, y)) {
                if (!checkView) {
                    return false;
                }
                // A HorizontalScrollView with no child makes getChildAt(0) return null, and the
                // resulting exception is caught below as false.
                boolean scrollsHorizontally = (view instanceof HorizontalScrollView) && ((HorizontalScrollView) view).getChildAt(0).getWidth() > view.getWidth();
                if (!scrollsHorizontally) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
