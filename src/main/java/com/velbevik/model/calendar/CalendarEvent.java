/*
 * Holds one device calendar event or a date header row. setDuration fills in a missing end time
 * from the duration text. Equality and hashing depend only on id and calendarId.
 */
package com.velbevik.model.calendar;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import java.util.Calendar;

/**
 * A device calendar event, or a date header row when {@link #header} is set.
 */

public final class CalendarEvent {

    public final int id;
    private final int calendarId;

    public String title;
    public String timezone;
    String endTimezone;
    public String location;
    int color;
    public long start;
    public long end;
    boolean allDay;
    public String description;

    private String duration;

    public boolean selected = false;
    public boolean header = false;
    public String type = "activity";

    public CalendarEvent(int id, int calendarId) {
        this.id = id;
        this.calendarId = calendarId;
    }

    /**
     * Must run after start and end are assigned, because it reads both. For example, with start at
     * 10:00, end 0, and Duration.durationInSeconds returning 1800, end becomes 10:30. A non-blank
     * end is never overwritten, but the duration text is always stored.
     */
    public CalendarEvent setDuration(String duration){
        // Without an end time, derive it from the duration (one hour if none is usable)
        if (end < 1 && !TextUtils2.isBlank(duration)) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(start);
                int dur = (int)Duration.durationInSeconds(duration);
                if(dur <= 0){
                    dur = 60 * 60;
                }
                cal.add(Calendar.SECOND, dur);
                end = cal.getTimeInMillis();
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }

        this.duration = duration;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof CalendarEvent){
            CalendarEvent that = (CalendarEvent)obj;
            // Title, times and the header flag are ignored, so two loads of the same row compare
            // equal. hashCode combines the same two fields to stay consistent with this.
            return that.id == this.id && that.calendarId == this.calendarId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * id + calendarId;
    }

    public boolean hasLocation() {
        return !TextUtils2.isBlank(location);
    }
}
