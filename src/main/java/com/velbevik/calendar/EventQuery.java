/*
 * Fetches one calendar's events whose start time falls inside a time range, earliest start first,
 * with the columns listed below.
 */
package com.velbevik.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

public final class EventQuery {

	private static final String[] projection = {
		CalendarContract.Events._ID ,
		CalendarContract.Events.CALENDAR_ID ,
		CalendarContract.Events.ORGANIZER ,
		CalendarContract.Events.TITLE ,
		CalendarContract.Events.EVENT_LOCATION ,
		CalendarContract.Events.DESCRIPTION ,
		CalendarContract.Events.EVENT_COLOR ,
		CalendarContract.Events.DTSTART ,
		CalendarContract.Events.DTEND ,
		CalendarContract.Events.EVENT_TIMEZONE ,
		CalendarContract.Events.EVENT_END_TIMEZONE ,
		CalendarContract.Events.DURATION ,
		CalendarContract.Events.ALL_DAY ,
		CalendarContract.Events.RRULE ,
		CalendarContract.Events.RDATE ,
		CalendarContract.Events.EXRULE ,
		CalendarContract.Events.EXDATE ,
		CalendarContract.Events.ORIGINAL_ID ,
		CalendarContract.Events.ORIGINAL_SYNC_ID ,
		CalendarContract.Events.ORIGINAL_INSTANCE_TIME ,
		CalendarContract.Events.ORIGINAL_ALL_DAY ,
		CalendarContract.Events.ACCESS_LEVEL ,
		CalendarContract.Events.AVAILABILITY ,
		CalendarContract.Events.DIRTY ,
		CalendarContract.Events.DELETED
	};


	private static final String order = CalendarContract.Events.DTSTART + " asc ";

	public static Cursor queryEvents(int calendarId, long rangeStart, long rangeEnd, Context context) {
		final Uri uri = CalendarContract.Events.CONTENT_URI;

		// Matches rows of that calendar with dtend above 0 and dtstart within rangeStart to
		// rangeEnd, both ends included. For example, a range of 1000 to 2000 keeps starts of
		// exactly 1000 or 2000. Events stored with a DURATION and no DTEND, as recurring ones
		// usually are, do not match.
		final String mSelection = "( " + CalendarContract.Events.CALENDAR_ID + " = ? ) and dtend > 0 " +
				" and (( dtstart >= "+rangeStart+" ) AND ( dtstart <= "+ rangeEnd +" ))";

		final String[] mSelectionArgs = new String[1];
		// The single ? is bound to the calendar id as text, so 3 becomes "3".
		mSelectionArgs[0] = Integer.valueOf(calendarId).toString();

		final ContentResolver resolver = context.getContentResolver();
		// The caller owns the returned Cursor and must close it; it can be null if the provider is
		// unavailable.
		return resolver.query(uri, projection, mSelection, mSelectionArgs, order);
	}

}
