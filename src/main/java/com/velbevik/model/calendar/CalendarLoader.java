/*
 * Reads the device calendars through CalendarQuery into DeviceCalendar objects. It copies the id,
 * name, timezone and color from each cursor row, in cursor order.
 */
package com.velbevik.model.calendar;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.calendar.CalendarQuery;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.ExceptionReporter;

import java.util.ArrayList;

public final class CalendarLoader {

    public static ArrayList<DeviceCalendar> loadCalendars(Context context) {
        ArrayList<DeviceCalendar> calendars = new ArrayList<>();
        // try-with-resources closes the cursor. A null cursor ends the loop at once, and any
        // exception is logged so that the calendars read so far are still returned.
        try (Cursor cursor = CalendarQuery.queryCalendars(context)) {
            while (cursor != null && cursor.moveToNext()) {
                DeviceCalendar calendar = new DeviceCalendar(DatabaseAccess.getIntColumn(
                        cursor, "_id"));
                calendar.name = DatabaseAccess.getString(
                        cursor, "name");
                calendar.timezone = DatabaseAccess.getString(
                        cursor, "calendar_timezone");
                calendar.color = DatabaseAccess.getIntColumn(
                        cursor, "calendar_color");
                calendars.add(calendar);
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        return calendars;
    }
}
