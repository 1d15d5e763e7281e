/*
 * Date helpers for calendar-day comparison, start and end of day, day and hour differences,
 * conversions between seconds and milliseconds with small-value sentinels, and time-zone offset
 * shifts. Every Calendar comes from Calendar.getInstance, so days and offsets follow the device's
 * default zone and locale. Most methods return a new value; clearTimeOfDay and
 * startOfDay(Calendar) change and return the Calendar passed in.
 */
package com.velbevik.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class DateUtil {

    public static boolean isToday(Date date) {
        return isSameDay(date, Calendar.getInstance().getTime());
    }

    /**
     * Compares era, year and day of year in the default zone. Either date being null gives false.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            return isSameDayOfYear(cal1, cal2);
        }
        return false;
    }

    private static boolean isSameDayOfYear(Calendar cal1, Calendar cal2) {
        return cal1 != null && cal2 != null && isSameYear(cal1, cal2) && cal1.get(Calendar.DAY_OF_YEAR) == cal2
            .get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameYear(Calendar cal1, Calendar cal2) {
        return cal1 != null && cal2 != null && cal1.get(Calendar.ERA) == cal2
            .get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2
            .get(Calendar.YEAR);
    }

    /**
     * Moves the current time back one calendar day before comparing.
     */
    public static boolean isYesterday(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, cal.getTime());
    }


    public static long startOfDayMillis(long milliseconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliseconds);
        // AM_PM is set before HOUR_OF_DAY. The later HOUR_OF_DAY 0 fixes the hour, giving local
        // midnight.
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }


    public static double daysBetweenAbs(long dateFrom, long dateTo) {
        return Math.abs(daysBetween(dateFrom, dateTo));
    }

    /**
     * @param dateFrom milliseconds
     * @param dateTo   milliseconds
     * @return the fraction of difference of day
     */
    public static double daysBetween(long dateFrom, long dateTo) {
        // Equal inputs, or any input below 1, give 0.
        if (dateFrom == dateTo || dateFrom < 1 || dateTo < 1) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateFrom);
        // Only the hour is zeroed; minutes and seconds are kept. For example, day 1 at 10:30 to
        // day 3 at 08:15 compares 00:30 with 00:15 two days later: 47.75 hours, or about 1.99
        // days. The result is negative when dateTo is earlier.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        long startFrom = cal.getTimeInMillis();
        cal.setTimeInMillis(dateTo);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return ((double) (cal.getTimeInMillis() - startFrom) / TimeUnit.DAYS
            .toMillis(1));
    }

    /**
     * @param dateFrom milliseconds
     * @param dateTo   milliseconds
     * @return the fraction of difference of day
     */
    public static double signedDaysBetween(long dateFrom, long dateTo) {
        if (dateFrom == dateTo) {
            return 0;
        }
        // Raw millisecond difference in days, with no alignment to midnight; 36 hours gives 1.5.
        return ((double) (dateTo - dateFrom) / TimeUnit.DAYS.toMillis(1));
    }

    public static long hoursBetween(long timeBefore, long timeAfter) {
        // Each division truncates toward zero; 5,399 seconds gives 89 minutes and then 1 hour.
        return secondsBetween(timeBefore, timeAfter) / 60 / 60;
    }

    public static long secondsBetween(long timeBefore, long timeAfter) {
        return (timeAfter - timeBefore) / 1000;
    }

    public static Date nowWithoutMillis() {
        return truncateToSeconds(java.util.Calendar.getInstance().getTime());
    }

    private static Date truncateToSeconds(Date now) {
        try {
            // MMM is a month name. Format and parse share the default locale and GMT, so the round
            // trip only drops the milliseconds. A parse failure returns the current time with its
            // milliseconds.
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
            formater.setTimeZone(TimeZone.getTimeZone("GMT"));
            return formater.parse(formater.format(now));
        } catch (Exception e) {
            return java.util.Calendar.getInstance().getTime();
        }
    }

    public static Calendar clearTimeOfDay(Calendar cal) {
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static Date startOfDayDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date dayMinimumDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Every actual minimum here is 0, so this lands on local midnight, like startOfDayDate.
        cal.set(Calendar.AM_PM, cal.getActualMinimum(Calendar.AM_PM));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        return cal.getTime();
    }

    public static Date dayMaximumDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The actual maxima are PM, 23, 59, 59 and 999, which gives 23:59:59.999 of the same local
        // day.
        cal.set(Calendar.AM_PM, cal.getActualMaximum(Calendar.AM_PM));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
        return cal.getTime();
    }

    public static long dayMaximumMillis(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        cal.set(Calendar.AM_PM, cal.getActualMaximum(Calendar.AM_PM));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
        return cal.getTimeInMillis();
    }

    public static long dayMinimumMillis(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        cal.set(Calendar.AM_PM, cal.getActualMinimum(Calendar.AM_PM));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        return cal.getTimeInMillis();
    }

    public static Date midnightDate(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Values below 2 (0, 1 and negatives) count as unset and give the current time. Others are
     * seconds, so 120 becomes 120,000.
     */
    public static long secondsToMillisOrNow(long date) {
        if (date < 2) {
            try {
                return System.currentTimeMillis();
            } catch (Exception e) {
                return System.currentTimeMillis();
            }
        }
        return date * 1000;
    }

    /**
     * Below 2 counts as unset and gives null.
     */
    public static Date millisToDate(long date) {
        if (date < 2) {
            return null;
        }
        return new Date(date);
    }

    public static Date secondsToDate(long date) {
        if (date < 2) {
            return null;
        }
        // Seconds to ms; the check above already excludes the -1 branch of
        // secondsToMillisOrMinusOne.
        return new Date(secondsToMillisOrMinusOne(date));
    }

    /**
     * @param millis date
     * @return seconds or -1
     */
    public static long millisToSeconds(Long millis) {
        // Integer division truncates, so 1,999 ms gives 1.
        if (millis == null) {
            return -1;
        }
        return millis / 1000;
    }

    public static boolean isBetween(Date startDate, Date endDate, Date date) {
        // Both bounds are inclusive; date must not be null.
        return date.equals(startDate) || date.equals(endDate)
            || !date.before(startDate) && !date.after(endDate);
    }

    public static long toGmtMillis(Calendar calendar) {
        Date date = calendar.getTime();
        TimeZone tz = calendar.getTimeZone();
        // Adds the default zone's offset at that instant, for example 7,200,000 ms in a UTC+2
        // zone. The result is the local wall-clock time read as if it were UTC.
        int offset = tz.getOffset(date.getTime());
        Calendar toCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        toCalendar.setTime(date);
        toCalendar.add(Calendar.MILLISECOND, offset);
        return toCalendar.getTime().getTime();
    }

    public static long convertTimeZone(long timeFromMillis, boolean toGMT) {
        // Inputs below 1 give 0.
        if (timeFromMillis < 1) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeFromMillis);
        Date date = calendar.getTime();
        TimeZone tz = calendar.getTimeZone();
        // toGMT subtracts the offset at that instant and false adds it. With an offset of
        // 3,600,000, an input of 10,000,000 becomes 6,400,000 or 13,600,000.
        int offset = tz.getOffset(date.getTime());
        Calendar toCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        toCalendar.setTime(date);
        if (toGMT) {
            toCalendar.add(Calendar.MILLISECOND, -offset);
        } else {
            toCalendar.add(Calendar.MILLISECOND, offset);
        }
        return toCalendar.getTime().getTime();
    }

    public static long secondsToMillisOrMinusOne(long date) {
        // Values below 2 give -1.
        if (date < 2) {
            return -1;
        }
        return date * 1000;
    }

    public static Date startOfDay(Date date) {
        return startOfDayDate(date);
    }

    /**
     * Modifies and returns the Calendar it is given.
     */
    public static Calendar startOfDay(Calendar cal) {
        return clearTimeOfDay(cal);
    }
}
