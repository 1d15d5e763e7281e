// Stand-in for SKVersioningManager of the SKMaps SDK: checks for newer map data.
package com.skobbler.ngx.versioning;

/**
 * Tells its listener what a map data check finds. The stand-in has no map data and runs no
 * check, so the listener is never told anything.
 */
public class SKVersioningManager {
    private static final SKVersioningManager INSTANCE = new SKVersioningManager();

    public static SKVersioningManager getInstance() {
        return INSTANCE;
    }

    public void setMapUpdateListener(SKMapVersioningListener listener) {
    }
}
