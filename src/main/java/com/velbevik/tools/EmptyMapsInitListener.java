package com.velbevik.tools;

import com.skobbler.ngx.SKMapsInitializationListener;

/**
 * Map library initialization listener that ignores the result.
 */
final class EmptyMapsInitListener implements SKMapsInitializationListener {
    /**
     * A shared instance for callers that need a listener but ignore whether initialization
     * succeeded.
     */
    public static final EmptyMapsInitListener INSTANCE = new EmptyMapsInitListener();

    public EmptyMapsInitListener() {
    }

    @Override
    public final void onLibraryInitialized(boolean initialized) {
        // do nothing
    }
}
