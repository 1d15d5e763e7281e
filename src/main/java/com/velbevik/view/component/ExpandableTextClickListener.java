/*
 * Routes each click to ExpandableTextView.handleExpandClick, with the ExpandableTextView captured
 * at construction and the clicked view.
 */
package com.velbevik.view.component;

import android.view.View;

final class ExpandableTextClickListener implements View.OnClickListener {

    private final ExpandableTextView textView;

    public ExpandableTextClickListener(ExpandableTextView textView) {
        this.textView = textView;
    }

    @Override
    public final void onClick(View v) {
        ExpandableTextView.handleExpandClick(textView, v);
    }
}
