// Stand-in for SKMapTapListener of the SKMaps SDK.
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKScreenPoint;

/**
 * Told of taps, double taps and long presses on the map, and of rotations (the stand-in knows
 * no rotation gesture).
 */
public interface SKMapTapListener {

    void onSingleTap(SKScreenPoint point);

    void onDoubleTap(SKScreenPoint point);

    void onLongPress(SKScreenPoint point);

    void onRotateMap();
}
