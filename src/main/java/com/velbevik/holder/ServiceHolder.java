package com.velbevik.holder;

import com.velbevik.poi.Poi;

/**
 * Lazily created singleton holding a {@link Poi}. Not thread-safe.
 */
public final class ServiceHolder {

    private static ServiceHolder instance = null;

    /**
     * Starts null; all callers read and write this same shared Poi.
     */
    public Poi service;

    public static ServiceHolder getInstance() {
        if (instance == null) {
            instance = new ServiceHolder();
        }
        return instance;
    }

    private ServiceHolder() {}
}
