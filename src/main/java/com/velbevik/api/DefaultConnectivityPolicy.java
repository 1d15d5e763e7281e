/*
 * Provides the Availability that HttpDownloader passes to FileFetcher.fetchUrl; isAvailable
 * reports true with no checks, and INSTANCE is shared by all callers.
 */
package com.velbevik.api;

import com.velbevik.Availability;

// Default policy: downloading is always allowed.
final class DefaultConnectivityPolicy implements Availability {
    public static final DefaultConnectivityPolicy INSTANCE = new DefaultConnectivityPolicy();

    public DefaultConnectivityPolicy() {}

    @Override
    public final boolean isAvailable() {
        return true;
    }
}
