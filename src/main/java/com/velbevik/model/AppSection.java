package com.velbevik.model;

/**
 * Application sections, each with a numeric id.
 */
public enum AppSection {

    /**
     * Ids have gaps: 2, 3, 5, 8 and 10 are unused.
     */
    EXPLORATION(0),
    ROUTAGE(1),
    STREETS(4),
    LOCATE_POI(6),
    LOCATE_POI_PICTURE(7),
    TRIP_JOURNAL(9),
    LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_PLACE(11),
    LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME(12);

    public int id;

    AppSection(int id) {
        this.id = id;
    }

    /** Looks up a section by its id, falling back to {@link #EXPLORATION}. */
    public static AppSection valueOf(int id) {
        for (AppSection s : AppSection.values()) {
            if (s.id == id) return s;
        }
        // Unknown ids, such as 5, give EXPLORATION instead of failing.
        return AppSection.EXPLORATION;
    }
}
