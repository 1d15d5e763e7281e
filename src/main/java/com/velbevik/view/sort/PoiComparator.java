package com.velbevik.view.sort;

import com.velbevik.poi.Poi;

import java.util.Comparator;

/**
 * Orders POIs by the first date they are open, earliest first.
 */
public final class PoiComparator implements Comparator<Poi> {

    @Override
    public final int compare(Poi lhs, Poi rhs) {
        return lhs.firstOpenDate.compareTo(rhs.firstOpenDate);
    }
}
