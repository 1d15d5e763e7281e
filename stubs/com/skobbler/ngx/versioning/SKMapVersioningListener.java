// Stand-in for SKMapVersioningListener of the SKMaps SDK.
package com.skobbler.ngx.versioning;

/**
 * Told what a check for newer map data finds.
 */
public interface SKMapVersioningListener {

    void onMapVersionSet(int version);

    void onNewVersionDetected(int version);

    void onNoNewVersionDetected();

    void onVersionFileDownloadTimeout();
}
