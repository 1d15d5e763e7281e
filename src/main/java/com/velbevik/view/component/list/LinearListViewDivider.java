/*
 * A LinearListView that always has separators on: its readAttributes, called from the parent
 * constructor, runs the parent version and then setWithSeparator(true).
 */
package com.velbevik.view.component.list;

import android.content.Context;
import android.util.AttributeSet;

public class LinearListViewDivider extends LinearListView {

    public LinearListViewDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void readAttributes(AttributeSet attrs) {
        super.readAttributes(attrs);
        setWithSeparator(true);
    }
}
