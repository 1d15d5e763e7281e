package com.velbevik.model;

/**
 * Ordering results with their numeric values: -1, 0 and 1.
 */
public enum ComparisonResult {

    /**
     * Ids follow the compareTo sign convention: negative, zero, positive.
     */
    NSOrderedAscending(-1),
    NSOrderedSame(0),
    NSOrderedDescending(1);

    public int id;

    ComparisonResult(int id) {
        this.id = id;
    }
}
