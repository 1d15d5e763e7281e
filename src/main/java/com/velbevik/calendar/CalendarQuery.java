/*
 * Reads the device's calendars through the CalendarContract provider into a Cursor with the
 * columns listed below, sorted by how each calendar is owned.
 */
package com.velbevik.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

public final class CalendarQuery {

	private static final String[] projection = {
		CalendarContract.Calendars._ID ,
		CalendarContract.Calendars.NAME ,
		CalendarContract.Calendars.CALENDAR_DISPLAY_NAME ,
		CalendarContract.Calendars.VISIBLE ,
		CalendarContract.Calendars.ACCOUNT_NAME ,
		CalendarContract.Calendars.ACCOUNT_TYPE ,
		CalendarContract.Calendars.CALENDAR_COLOR ,
		CalendarContract.Calendars._SYNC_ID ,
		CalendarContract.Calendars.DIRTY ,
		CalendarContract.Calendars.OWNER_ACCOUNT ,
		CalendarContract.Calendars.CALENDAR_LOCATION ,
		CalendarContract.Calendars.CALENDAR_TIME_ZONE ,
		CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL ,
		CalendarContract.Calendars.DELETED
	};


	/**
	 * Sort key: calendars owned by 'local@phone' come first (0), then those whose owner equals the
	 * account name (1), then all others (2).
	 */
	private static final String order = " case when ownerAccount == 'local@phone'" +
			"  then  0 " +
			" else " +
			" case when ownerAccount == account_name" +
			" then  1 else 2 end  " +
			" end " +
			" asc ";

	public static Cursor queryCalendars(Context context) {
		final Uri uri = CalendarContract.Calendars.CONTENT_URI;
		final ContentResolver resolver = context.getContentResolver();
		// With no selection, every calendar row is returned. The caller must close the Cursor,
		// which can be null, and reading requires the calendar permission or the provider throws.
		return resolver.query(uri, projection, null, null, order);
	}

}
