/*
 * Binds one SearchActionListener to a click: each click calls SkSearchFragment.submitSelection
 * with the owning fragment and that listener, both fixed when this listener is built.
 */
package com.velbevik.view.fragment.search;

import android.view.View;

final class SearchResultClickListener implements View.OnClickListener {

    private final SearchFragment.SearchActionListener item;

    private final SkSearchFragment owner;

    public SearchResultClickListener(SkSearchFragment fragment, SearchFragment.SearchActionListener item) {
        this.owner = fragment;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        SkSearchFragment.submitSelection(this.owner, this.item);
    }
}
