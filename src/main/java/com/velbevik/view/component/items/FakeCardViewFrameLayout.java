/*
 * Extends CardView, not FrameLayout, and adds nothing; its two constructors forward to the
 * matching CardView constructors so the view can be inflated from layout XML.
 */
package com.velbevik.view.component.items;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class FakeCardViewFrameLayout extends CardView {
    public FakeCardViewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FakeCardViewFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
