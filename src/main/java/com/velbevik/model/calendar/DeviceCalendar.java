package com.velbevik.model.calendar;

/**
 * A calendar collection for the device
 */

public final class DeviceCalendar {
    /**
     * Filled from the provider's _id column by CalendarLoader.
     */
    public final int id;
    public String name;
    String timezone;

    public int color;

    public DeviceCalendar(int id) {
        this.id = id;
    }
}
