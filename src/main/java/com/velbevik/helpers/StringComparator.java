/*
 * Orders objects as Strings by natural String order; any non-String argument throws
 * ClassCastException.
 */
package com.velbevik.helpers;

import java.util.Comparator;

final class StringComparator implements Comparator<Object> {
	public static final StringComparator INSTANCE = new StringComparator();

	public StringComparator() {
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return ((String) lhs).compareTo((String) rhs);
	}
}
