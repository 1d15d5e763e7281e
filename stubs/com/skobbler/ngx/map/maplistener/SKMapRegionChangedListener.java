// Stand-in for SKMapRegionChangedListener of the SKMaps SDK.
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKCoordinateRegion;

/**
 * Told when what the map shows changes: when the change starts, as it goes, and when it ends.
 */
public interface SKMapRegionChangedListener {

    void onMapRegionChangeStarted(SKCoordinateRegion region);

    void onMapRegionChanged(SKCoordinateRegion region);

    void onMapRegionChangeEnded(SKCoordinateRegion region);
}
