/*
 * Comparator ordering String objects by natural compareTo, shared as a singleton for the sorted
 * file-list lookup in journal sync.
 */
package com.velbevik.dao.services.sync;

import java.util.Comparator;

final class StringComparator implements Comparator
{
    public static final StringComparator INSTANCE;

    public StringComparator()
    {
        // empty
    }

    @Override
    public final int compare(Object o, Object o2)
    {
        return ((String)o).compareTo((String)o2);
    }

    static
    {
        INSTANCE = new StringComparator();
    }
}
