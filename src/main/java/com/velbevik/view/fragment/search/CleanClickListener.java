/*
 * Clears the POI search field. The explicit scheduleSearch replaces any search the text watcher
 * queued, so only one search with the empty query stays pending.
 */
package com.velbevik.view.fragment.search;

import android.view.View;

final class CleanClickListener implements View.OnClickListener {
    
    private final PoiSearchFragment fragment;
    
    public CleanClickListener(final PoiSearchFragment fragment) {
        super();
        
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(final View v) {
        this.fragment.searchEditText.setText("");
        
        this.fragment.waitingView.setVisibility(View.INVISIBLE);
        this.fragment.scheduleSearch("");
    }
}
