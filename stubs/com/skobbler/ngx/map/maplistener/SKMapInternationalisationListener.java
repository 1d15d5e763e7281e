// Stand-in for SKMapInternationalisationListener of the SKMaps SDK.
package com.skobbler.ngx.map.maplistener;

/**
 * Told when the language of the map labels changes (the stand-in draws none).
 */
public interface SKMapInternationalisationListener {

    void onInternationalisationCalled(int result);
}
