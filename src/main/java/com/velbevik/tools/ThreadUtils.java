package com.velbevik.tools;

import android.os.Looper;

/**
 * Checks of the thread that work runs on.
 */
public final class ThreadUtils {

    /** Throws IllegalStateException when called on the main thread. */
    public static void assertBackgroundThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main thread");
        }
    }
}
