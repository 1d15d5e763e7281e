// Stand-in for SKCompassListener of the SKMaps SDK.
package com.skobbler.ngx.map.maplistener;

/**
 * Told when the compass is tapped (the stand-in shows none).
 */
public interface SKCompassListener {

    void onCompassSelected();
}
