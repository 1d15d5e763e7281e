/*
 * Forwards a click to TagListFragment.handleOuterClick with the fragment given at construction.
 */
package com.velbevik.view.fragment.picker;

import android.view.View;

final class OuterClickListener
    implements View.OnClickListener {

    private final TagListFragment owner;

    public OuterClickListener(TagListFragment owner) {

        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(final View v) {

        TagListFragment.handleOuterClick(owner);
    }
}
