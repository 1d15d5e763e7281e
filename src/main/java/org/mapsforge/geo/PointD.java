/*
 * Immutable pair of doubles with value semantics. Ordering compares x first and then y. Equality
 * and hashing both use the exact bit patterns of the two values, so the two stay consistent.
 */
package org.mapsforge.geo;

import java.io.Serializable;

public final class PointD
        implements Serializable, Comparable {
    public final double x;
    public final double y;

    /**
     * If either value is NaN, every comparison is false and the result is 0, even though equals
     * may still report the points as different.
     */
    public final int compareTo(Object aThat) {
        PointD o = (PointD) aThat;
        if (x > o.x) {
            return 1;
        } else if (x < o.x) {
            return -1;
        } else if (y > o.y) {
            return 1;
        } else if (y < o.y) {
            return -1;
        }
        return 0;
    }

    public PointD(double paramDouble1, double paramDouble2) {
        x = paramDouble1;
        y = paramDouble2;
    }

    public final int hashCode() {
        long l1 = Double.doubleToLongBits(x);
        int i = (int) (l1 ^ l1 >>> 32);
        long l2 = Double.doubleToLongBits(y);
        // Example: for (0.0, 0.0) both folded halves are 0, so the hash is 31 * 31 = 961.
        return (i + 31) * 31 + (int) (l2 ^ l2 >>> 32);
    }

    public final boolean equals(Object paramObject) {
        if (this == paramObject) {
            return true;
        }
        if (!(paramObject instanceof PointD)) {
            return false;
        }
        paramObject = (PointD) paramObject;
        if (Double.doubleToLongBits(x) != Double.doubleToLongBits(((PointD) paramObject).x)) {
            return false;
        }
        return Double.doubleToLongBits(y) == Double.doubleToLongBits(((PointD) paramObject).y);
    }

    public final String toString() {
        return "x=" + x + ", y=" + y;
    }
}
