/*
 * Integer-keyed map of doubles whose lookups return 0.0 instead of null when a key is absent or
 * maps to null.
 */
package com.velbevik.poi;

import java.util.HashMap;

public final class DefaultDoubleMap extends HashMap<Integer, Double> {

    @Override
    public final Double get(Object k) {
        return getDoubleOrZero(k);
    }


    public final Double getDoubleOrZero(Object k) {

        Double ret = (Double) super.get(k);
        if (ret != null)
            return ret;

        return 0d;
    }
}
