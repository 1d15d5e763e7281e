// Stand-in for SKMapSurfaceCreatedListener of the SKMaps SDK.
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKMapViewHolder;

/**
 * Told when the map's surface is ready to be drawn on.
 */
public interface SKMapSurfaceCreatedListener {

    void onSurfaceCreated(SKMapViewHolder mapHolder);
}
