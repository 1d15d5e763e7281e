package com.velbevik.model;

/**
 * Info sections with their numeric ids.
 */
public enum InfoSection {

    /**
     * Ids are consecutive, 908240 through 908243, in declaration order.
     */
    PRICING_INFOS(908240),
    CONTACT_INFOS(908241),
    TRANSPORT_INFOS(908242),
    OPENING_HOURS(908243);

    public final int id;

    InfoSection(int id) {
        this.id = id;
    }
}
