/*
 * A CardView subclass with no behaviour of its own; both constructors pass context, attributes and
 * default style straight to CardView.
 */
package com.velbevik.view.component.items;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class BorderItemCardView extends CardView {
    public BorderItemCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderItemCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
