/*
 * A pager that, with wrap content on, measures each child at its natural height and sizes itself
 * to the tallest page plus vertical padding; with it off, it measures as a plain ViewPager.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of banners. With wrap content on, its height is that of the tallest page.
 */
public class BannerGallery extends ViewPager {

    private boolean wrapContent;

    public BannerGallery(Context context) {
        super(context);
    }

    public BannerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWrapContent(boolean wrapContent) {
        this.wrapContent = wrapContent;
        // Asks for a new measure pass so the change shows at once.
        requestLayout();
    }

    /**
     * Replaces the page change listener set before.
     */
    public void setPageChangeListener(OnPageChangeListener listener) {
        setOnPageChangeListener(listener);
    }

    public int getSelectedItemPosition() {
        return getCurrentItem();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (wrapContent) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // An unspecified height lets each child report its full content height. Only pages
                // currently attached are measured.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            // For example, a tallest page of 200px plus 8px top and bottom padding gives an exact
            // height of 216px.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
