package com.velbevik.view.fragment.search;

import android.view.View;
import android.widget.AdapterView;

/**
 * Only the clicked row reaches the fragment, which reads the street id from the row's holder;
 * the position and row id are dropped.
 */
final class StreetItemClickListener implements AdapterView.OnItemClickListener {

    private final StreetSearchFragment owner;

    public StreetItemClickListener(StreetSearchFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        StreetSearchFragment.onResultClicked(this.owner, view);
    }
}
