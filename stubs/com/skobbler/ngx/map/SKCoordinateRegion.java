// Stand-in for SKCoordinateRegion of the SKMaps SDK: a map centre and zoom level.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/**
 * What a map shows: the point at its centre and the zoom level.
 */
public class SKCoordinateRegion {
    final SKCoordinate center;
    final float zoomLevel;

    public SKCoordinateRegion(SKCoordinate center, float zoomLevel) {
        this.center = center;
        this.zoomLevel = zoomLevel;
    }
}
