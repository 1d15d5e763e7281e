package com.velbevik.view.comparators;

import java.util.Date;

/**
 * Compares dates in time order, earliest first.
 */
public final class DateComparator {

    public static int compareDates(Date lhs, Date rhs) {
        return lhs.compareTo(rhs);
    }
}
