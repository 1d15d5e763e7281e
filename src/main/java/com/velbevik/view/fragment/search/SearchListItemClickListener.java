/*
 * Forwards an item click from an AdapterView to SkSearchFragment.selectResult with the clicked
 * row's position only; the view and row id are ignored and the owning fragment is fixed at
 * construction.
 */
package com.velbevik.view.fragment.search;

import android.view.View;
import android.widget.AdapterView;

final class SearchListItemClickListener implements AdapterView.OnItemClickListener {

    private final SkSearchFragment owner;

    public SearchListItemClickListener(SkSearchFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        SkSearchFragment.selectResult(this.owner, position);
    }
}
