// Stand-in for SKObjectSelectedListener of the SKMaps SDK.
package com.skobbler.ngx.map.maplistener;

/**
 * Told when a map object is tapped (the stand-in draws none).
 */
public interface SKObjectSelectedListener {

    void onObjectSelected(int id);
}
