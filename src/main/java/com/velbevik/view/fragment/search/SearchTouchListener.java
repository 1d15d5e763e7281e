/*
 * Switches the search pager to the street-search page on any touch of the second tab, and consumes
 * the event because showStreetSearch always returns true.
 */
package com.velbevik.view.fragment.search;

import android.view.MotionEvent;
import android.view.View;

final class SearchTouchListener implements View.OnTouchListener {
    
    private final SearchFragment fragment;

    public SearchTouchListener(final SearchFragment fragment) {
        super();
        
        this.fragment = fragment;
    }
    
    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        return this.fragment.showStreetSearch();
    }
}
