/*
 * Orders Locale objects by display country name, using plain case-sensitive string comparison. A
 * single shared instance sorts the registration country list.
 */
package com.velbevik.view.fragment.login;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders locales by their display country name.
 */
final class LocaleNameComparator implements Comparator {

    public static final LocaleNameComparator COMPARATOR = new LocaleNameComparator();

    @Override
    public final int compare(Object o1, Object o2) {
        return ((Locale) o1).getDisplayCountry().compareTo(((Locale) o2).getDisplayCountry());
    }
}
