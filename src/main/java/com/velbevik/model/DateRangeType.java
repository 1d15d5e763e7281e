package com.velbevik.model;

/**
 * Date kinds: a single date, a period, or the whole year.
 */
public enum DateRangeType {

    ON_DATE   ("on_date",    1),
    FOR_PERIOD("for_period", 2),
    ALL_YEAR  ("all_year",   3);

    /**
     * This private field is separate from Enum.name(). name() returns ON_DATE, while toString
     * returns on_date.
     */
    private final String name;
    public final int position;

    DateRangeType(String name, int position) {
        this.name = name;
        this.position = position;
    }

    /**
     * Resolves a {@code DateRangeType} by its name, ignoring case; {@code null} when none matches.
     */
    public static DateRangeType valueOfName(String name) {
        // A null argument matches nothing, because equalsIgnoreCase returns false for null.
        if (ON_DATE.name.equalsIgnoreCase(name)) return ON_DATE;
        if (FOR_PERIOD.name.equalsIgnoreCase(name)) return FOR_PERIOD;
        if (ALL_YEAR.name.equalsIgnoreCase(name)) return ALL_YEAR;
        return null;
    }

    @Override
    public final String toString() {
        return name;
    }
}
