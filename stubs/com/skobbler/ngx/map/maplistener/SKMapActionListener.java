// Stand-in for SKMapActionListener of the SKMaps SDK.
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKScreenPoint;

/**
 * Told when a finger touches the map and when it leaves.
 */
public interface SKMapActionListener {

    void onMapActionDown(SKScreenPoint point);

    void onMapActionUp(SKScreenPoint point);
}
