/*
 * Wraps a result list as a Runnable that, when run, hands it to SkSearchFragment.showSearchResults
 * for the owning fragment; the list reference is kept as given.
 */
package com.velbevik.view.fragment.search;

import java.util.List;

final class SearchResultsUpdater implements Runnable {

    private final List items;

    private final SkSearchFragment owner;

    public SearchResultsUpdater(SkSearchFragment fragment, List list) {
        this.owner = fragment;
        this.items = list;
    }

    @Override
    public final void run() {
        SkSearchFragment.showSearchResults(this.owner, this.items);
    }
}
