package com.velbevik.model;

/**
 * Time slots of a day, with their id, item limit (-1 for none), start and end
 * hours and whether they can be filled automatically.
 */
public enum TimeSlot {

    /**
     * ALL ends at hour 23 while DAY ends at 24. Hour 19 is both AFTERNOON's end and EVENING's
     * start.
     */
    ALL(-1, -1, 0, 23, false),
    MORNING(1, -1, 9, 12, true),
    AFTERNOON(2, -1, 13, 19, true),
    EVENING(3, -1, 19, 24, false),
    ACCOMMODATION(4, 1, 0, 23, false),
    LUNCH(5, 1, 12, 14, false),
    DINNER(6, 1, 18, 22, false),
    DAY(7, -1, 0, 24, false);

    public final int idMtrip;
    public final int maxItems;
    public final int startPeriod;
    public final int endPeriod;
    public final boolean canAutoFill;

    TimeSlot(int idMtrip, int maxItems, int startPeriod, int endPeriod, boolean canAutoFill) {
        this.idMtrip        = idMtrip;
        this.maxItems       = maxItems;
        this.startPeriod    = startPeriod;
        this.endPeriod      = endPeriod;
        this.canAutoFill    = canAutoFill;
    }

    /** Looks up a slot by its idMtrip, falling back to {@link #ALL}. */
    public static TimeSlot valueOf(int idMtrip) {
        for (TimeSlot i : TimeSlot.values()) {
            if (i.idMtrip == idMtrip) return i;
        }
        // Both -1, which is ALL's own id, and unknown ids such as 8 map to ALL.
        return TimeSlot.ALL;
    }
}
