/*
 * Loads one calendar's events between two times through EventQuery and returns them as a flat list
 * in cursor order. A header CalendarEvent is inserted before the first event of each day. Each row
 * is copied into a CalendarEvent, then setDuration derives an end time when none is stored. Errors
 * are logged, the cursor is closed in finally, and the events built so far are returned.
 */
package com.velbevik.model.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.velbevik.calendar.EventQuery;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.ArrayList;

public final class EventLoader {

    public static ArrayList<CalendarEvent> loadEvents(int calendarId, long startDate, long endDate, Context context) {
        ArrayList<CalendarEvent> events = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = EventQuery.queryEvents(calendarId, startDate, endDate, context);
            // Start-of-day values that already have a header. contains scans the whole list, so a
            // day seen earlier gets no second header even if cursor rows for it are not adjacent.
            ArrayList<Long> headerDates = new ArrayList<>();
            DateFormat dateFormat = LocalDateFormats.dateFormat(context);
            while (cursor != null && cursor.moveToNext()) {
                long start = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
                long startDateOnly = DateUtil.startOfDayMillis(start);
                // Insert a date header row before the first event of each day
                if (!headerDates.contains(startDateOnly)) {
                    headerDates.add(startDateOnly);
                    // The header id is the negated cursor position, so it is 0 or negative. A row
                    // at position 3 gets id -3, and the very first row's header gets id 0.
                    CalendarEvent headerOnly = new CalendarEvent(-cursor.getPosition(), calendarId);
                    headerOnly.header = true;
                    headerOnly.title = dateFormat.format(startDateOnly);
                    events.add(headerOnly);
                }
                CalendarEvent event = new CalendarEvent(
                        cursor.getInt(cursor.getColumnIndex(CalendarContract.Events._ID)),
                        cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID))
                );
                // A blank title falls back to the localized New_event string.
                event.title = TextUtils2.defaultIfBlank(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE)),
                        context.getString(R.string.New_event));
                event.timezone = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE));
                event.endTimezone = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_END_TIMEZONE));
                event.color = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.EVENT_COLOR));
                event.location = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
                event.description = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                event.start = start;
                event.end = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));
                // The provider stores all-day as an integer, and only 1 counts as true.
                event.allDay = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)) == 1;
                // Called last, because setDuration reads start and end to decide whether end must
                // be computed.
                event.setDuration(
                        cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DURATION)));

                events.add(event);
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return events;
    }
}
