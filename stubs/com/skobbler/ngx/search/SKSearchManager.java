// Stand-in for SKSearchManager of the SKMaps SDK (address search in offline map data, not rebuilt here).
package com.skobbler.ngx.search;

import java.util.ArrayList;

/**
 * Searches addresses in the installed map packages. The stand-in has none: every search answers
 * at once with no results.
 */
public class SKSearchManager {

    public enum SKListLevel {
        SK_LIST_LEVEL_CITY, SK_LIST_LEVEL_STREET, SK_LIST_LEVEL_HOUSENUMBER
    }

    private final SKSearchListener listener;

    public SKSearchManager(SKSearchListener listener) {
        this.listener = listener;
    }

    public void multistepSearch(SKMultiStepSearchSettings settings) {
        listener.onReceivedSearchResults(new ArrayList<SKSearchResult>(), true);
    }
}
