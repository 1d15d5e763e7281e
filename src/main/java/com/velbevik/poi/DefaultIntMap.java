/*
 * Raw map whose lookups return 0 instead of null when a key is absent or maps to null; stored
 * values are cast to Integer on read.
 */
package com.velbevik.poi;

import java.util.HashMap;

public final class DefaultIntMap extends HashMap {

    @Override
    public final Object get(Object k) {
        return getIntOrZero(k);
    }


    public final Integer getIntOrZero(Object k) {

        Integer ret = (Integer) super.get(k);
        if (ret != null)
            return ret;

        return 0;
    }
}
