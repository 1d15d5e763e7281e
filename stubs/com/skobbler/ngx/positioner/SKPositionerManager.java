// Stand-in for SKPositionerManager of the SKMaps SDK: the position the map library works with.
package com.skobbler.ngx.positioner;

/**
 * Keeps the last position fix reported to the map library.
 */
public class SKPositionerManager {
    private static final SKPositionerManager INSTANCE = new SKPositionerManager();
    private SKPosition currentPosition;

    public static SKPositionerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void reportNewGPSPosition(SKPosition position) {
        currentPosition = position;
    }
}
