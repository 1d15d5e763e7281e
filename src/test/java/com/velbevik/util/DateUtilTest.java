/*
 * Exercises DateUtil's day differences, day bounds, range check, zone shift and server timestamp
 * conversions. Before each test the JVM's default TimeZone is replaced with a constant UTC+2 and
 * restored afterwards. local() builds epoch millis from wall-clock fields in that zone, so the
 * expected values do not depend on the machine's zone or on daylight saving.
 */
package com.velbevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The day rules that the trip planner, the trip dates and the journal count with. */
public class DateUtilTest {

    /**
     * Milliseconds in one hour, used to shift times by whole hours.
     */
    private static final long HOUR = 3600_000L;

    /**
     * The default zone from before the test, put back in restoreZone so later tests see the
     * machine's zone.
     */
    private TimeZone saved;

    /** A fixed UTC+2 zone with no daylight saving, so every day is 24 hours. */
    @Before
    public void fixZone() {
        saved = TimeZone.getDefault();
        // Etc/GMT-2 means UTC+2, because Etc zone names invert the sign.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-2"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    private static long local(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time's seconds and milliseconds, so the result lands exactly
        // on the given minute.
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal.getTimeInMillis();
    }

    @Test
    public void daysBetweenZeroesOnlyTheHour() {
        // 10:30 to 8:45 the next day is 22h15m, but the expected 1 + 15/1440 shows that only the
        // hours are zeroed: 00:30 to 00:45 a day later is one day and 15 minutes.
        double days = DateUtil.daysBetween(local(2024, Calendar.JUNE, 1, 10, 30), local(2024, Calendar.JUNE, 2, 8, 45));
        assertEquals(1 + 15 / 1440.0, days, 1e-9);
        // The Abs variant, with its arguments swapped, gives the same positive value.
        assertEquals(days, DateUtil.daysBetweenAbs(local(2024, Calendar.JUNE, 2, 8, 45), local(2024, Calendar.JUNE, 1, 10, 30)), 1e-9);
    }

    @Test
    public void daysBetweenCountsUnsetDatesAsZero() {
        long date = local(2024, Calendar.JUNE, 1, 10, 0);
        // A start of 0 or an end of -1 counts as unset and gives 0 days.
        assertEquals(0, DateUtil.daysBetween(0, date), 0);
        assertEquals(0, DateUtil.daysBetween(date, -1), 0);
    }

    /** The trip dates screen rejects a departure less than half a day after the arrival. */
    @Test
    public void signedDaysBetweenKeepsTheRawSignedDifference() {
        long arrival = local(2024, Calendar.JUNE, 1, 22, 0);
        // Nothing is zeroed here: 36 hours is 1.5 days and 12 hours back is -0.5.
        assertEquals(1.5, DateUtil.signedDaysBetween(arrival, arrival + 36 * HOUR), 1e-9);
        assertEquals(-0.5, DateUtil.signedDaysBetween(arrival, arrival - 12 * HOUR), 1e-9);
    }

    @Test
    public void startOfDayIsLocalMidnight() {
        // Any time of day maps to 00:00 of the same local day.
        assertEquals(local(2024, Calendar.JUNE, 1, 0, 0), DateUtil.startOfDayMillis(local(2024, Calendar.JUNE, 1, 23, 59)));
        Date end = DateUtil.dayMaximumDate(new Date(local(2024, Calendar.JUNE, 1, 0, 0)));
        // A day's maximum is one millisecond before the next midnight.
        assertEquals(local(2024, Calendar.JUNE, 2, 0, 0) - 1, end.getTime());
    }

    @Test
    public void isBetweenIncludesBothBoundsAndAReversedRangeOnlyItsBounds() {
        Date start = new Date(local(2024, Calendar.JUNE, 1, 0, 0));
        Date middle = new Date(local(2024, Calendar.JUNE, 2, 0, 0));
        Date end = new Date(local(2024, Calendar.JUNE, 3, 0, 0));
        assertTrue(DateUtil.isBetween(start, end, start));
        assertTrue(DateUtil.isBetween(start, end, end));
        assertTrue(DateUtil.isBetween(start, end, middle));
        // When start is after end, a date between them does not match.
        assertFalse(DateUtil.isBetween(end, start, middle));
        // The bounds of such a reversed range still match.
        assertTrue(DateUtil.isBetween(end, start, start));
    }

    @Test
    public void convertTimeZoneMovesByTheZoneOffsetAndLeavesUnsetAtZero() {
        long time = local(2024, Calendar.JUNE, 1, 10, 0);
        // true subtracts the zone's 2-hour offset and false adds it.
        assertEquals(time - 2 * HOUR, DateUtil.convertTimeZone(time, true));
        assertEquals(time + 2 * HOUR, DateUtil.convertTimeZone(time, false));
        // 0 stays 0 and is not shifted.
        assertEquals(0, DateUtil.convertTimeZone(0, true));
    }

    /** Server timestamps in seconds: values below 2 mean none. */
    @Test
    public void serverSecondsBelowTwoMeanNoDate() {
        // 1 second is below 2, so it gives -1.
        assertEquals(-1, DateUtil.secondsToMillisOrMinusOne(1));
        assertNull(DateUtil.secondsToDate(0));
        // 1.5e9 seconds becomes 1.5e12 milliseconds.
        assertEquals(new Date(1_500_000_000_000L), DateUtil.secondsToDate(1_500_000_000L));
        // millisToDate also treats 1 as no date.
        assertNull(DateUtil.millisToDate(1));
        // A null Date gives -1 seconds.
        assertEquals(-1, DateUtil.millisToSeconds(null));
    }
}
