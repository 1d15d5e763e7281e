// Stand-in for SKSearchResult of the SKMaps SDK: a found city, street or house number.
package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

/**
 * A search result: its id, name, kind and place.
 */
public class SKSearchResult {

    public enum SKSearchResultType {
        CITY, STREET, HOUSE_NUMBER
    }

    private int id;
    private String name;
    private SKSearchResultType type;
    private SKCoordinate location;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public SKSearchResultType getType() {
        return type;
    }

    public SKCoordinate getLocation() {
        return location;
    }
}
