// Stand-in for SKPanListener of the SKMaps SDK.
package com.skobbler.ngx.map.maplistener;

/**
 * Told when the user pans the map (the stand-in knows no pan gesture).
 */
public interface SKPanListener {

    void onActionPan();
}
