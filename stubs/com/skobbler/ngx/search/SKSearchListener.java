// Stand-in for SKSearchListener of the SKMaps SDK: gets the results of an address search.
package com.skobbler.ngx.search;

import java.util.List;

/**
 * Gets the results of a search.
 */
public interface SKSearchListener {

    void onReceivedSearchResults(List<SKSearchResult> results, boolean areCompleteResults);
}
