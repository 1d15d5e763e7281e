// Stand-in for SKMapsInitializationListener of the SKMaps SDK.
package com.skobbler.ngx;

/**
 * Told when the map library's initialisation ends.
 */
public interface SKMapsInitializationListener {

    void onLibraryInitialized(boolean success);
}
