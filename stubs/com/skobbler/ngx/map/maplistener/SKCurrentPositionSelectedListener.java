// Stand-in for SKCurrentPositionSelectedListener of the SKMaps SDK.
package com.skobbler.ngx.map.maplistener;

/**
 * Told when the current position marker is tapped (the stand-in shows none).
 */
public interface SKCurrentPositionSelectedListener {

    void onCurrentPositionSelected();
}
