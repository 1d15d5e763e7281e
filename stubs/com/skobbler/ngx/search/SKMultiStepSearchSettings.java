// Stand-in for SKMultiStepSearchSettings of the SKMaps SDK: an address search request.
package com.skobbler.ngx.search;

/**
 * One step of an address search: a term looked for at a level (city, street, house number)
 * under a parent result, in a map package. The stand-in searches no map data, so the request is
 * not read.
 */
public class SKMultiStepSearchSettings {

    public void setSearchTerm(String searchTerm) {
    }

    public void setParentIndex(long parentIndex) {
    }

    public void setOfflinePackageCode(String packageCode) {
    }

    public void setListLevel(SKSearchManager.SKListLevel listLevel) {
    }
}
