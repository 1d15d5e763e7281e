/*
 * Checks the day count of Trip with the default time zone pinned for the test, so dates built from
 * a Calendar do not depend on the machine's zone.
 */
package com.velbevik.poi;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The number of days the trip planner lays out for a trip. */
public class TripTest {

    private TimeZone saved;

    @Before
    public void tahitiTime() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Tahiti"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void aTripFromTheFirstToTheThirdHasThreeDaysAndOneWithoutDatesHasThree() {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time of day, so both dates fall at midnight and the count is
        // inclusive: first to third gives three.
        cal.clear();
        cal.set(2024, Calendar.JUNE, 1);
        Trip trip = new Trip();
        trip.setStartDate(cal.getTimeInMillis());
        cal.set(2024, Calendar.JUNE, 3);
        trip.setEndDate(cal.getTimeInMillis());
        assertEquals(3, trip.getTotalDays(), 0);

        assertEquals(3, new Trip().getTotalDays(), 0);
    }
}
