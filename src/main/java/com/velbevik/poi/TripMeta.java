/*
 * Plain holder of trip metadata with derived checks; the category comparisons ignore case.
 */
package com.velbevik.poi;

public final class TripMeta {

    public int dayCount;
    public boolean isFeatured;
    public String slug;
    public String category;
    public String subtitle;
    public boolean isPaid;
    public int kind;
    public int rank;
    public int mode;
    public boolean isPublic;
    public boolean isLocked;


    public final boolean isSpecialKind() {
        return kind == 900001;
    }


    /**
     * Needs mode 1 and more than one day, so mode 1 with a dayCount of 1 gives false.
     */
    public final boolean isMultiDay() {
        return mode == 1 && dayCount > 1;
    }


    public final boolean isEvent() {
        return "event".equalsIgnoreCase(category);
    }


    public final boolean isTour() {
        return "tour".equalsIgnoreCase(category);
    }
}
