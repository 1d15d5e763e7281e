// Stand-in for SKZoomListener of the SKMaps SDK.
package com.skobbler.ngx.map.maplistener;

/**
 * Told when the user zooms the map with a gesture (the stand-in knows no zoom gesture).
 */
public interface SKZoomListener {

    void onActionZoom();
}
