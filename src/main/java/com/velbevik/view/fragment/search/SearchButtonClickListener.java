/*
 * Forwards a click on the view it is attached to into SkSearchFragment.searchHouseNumberFromField,
 * passing the fragment given at construction.
 */
package com.velbevik.view.fragment.search;

import android.view.View;

final class SearchButtonClickListener implements View.OnClickListener {

    private final SkSearchFragment owner;

    public SearchButtonClickListener(SkSearchFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onClick(View view) {
        SkSearchFragment.searchHouseNumberFromField(this.owner);
    }
}
