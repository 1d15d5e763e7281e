package com.velbevik.model.search;

import org.mapsforge.geo.GeoPoint;

/**
 * A place found by a search, with what a map point needs to show it: its position, names and the
 * subject and category it belongs to.
 */
public class SearchLocation extends GeoPoint {
    public String title;
    public String name;
    /** Shown instead of name for some categories. */
    public String label;
    public int subjectId;
    public int categoryId;
    public String reference;
    public String origin;

    public SearchLocation() {
    }

    public SearchLocation(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
