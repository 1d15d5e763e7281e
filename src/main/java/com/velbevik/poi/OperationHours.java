/*
 * Loads a place's opening-hour rules from the ZOPERATIONHOURS table and answers whether the place
 * is open at a given moment. loadHours turns each matching row into an OperationHours with weekday
 * flags, an optional start and end time, a state, and a range type with its dates. isOpenAt walks
 * those rows in query order, and the first row whose day, date and time match and whose state is
 * open or closed gives the answer. hasOpenHours only checks that an open row exists, while
 * compareTo and the small predicates at the end order and classify single rules.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SqlFragments;
import com.velbevik.model.ComparisonResult;
import com.velbevik.model.DateRangeType;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.util.DateUtil;
import com.velbevik.view.fragment.MtripBaseFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * compareTo takes a raw Object and casts it, so comparing with any other type throws
 * ClassCastException.
 */
public final class OperationHours extends CursorReader implements Comparable {
    /**
     * Weekday flags: isOpenAt treats a day as active only when its flag equals 1, and countDays
     * sums all seven.
     */
    public int monday;
    public int tuesday;
    public int wednesday;
    public int thursday;
    public int friday;
    public int saturday;
    public int sunday;
    /**
     * An hour of -1 means no time is set. isOpenAt treats any negative hour as absent, and treats
     * a start and end that are both 00:00 as the whole day.
     */
    public int startHour = -1;
    public int startMinute;
    public int endHour = -1;
    public int endMinute;
    /**
     * Stays -1 until loaded. isOpenAt answers closed for 0 and open for 1, and never decides on 2
     * (free text).
     */
    public int state = -1;
    /**
     * Holds the translated text for free_text rows and an empty string for other rows.
     */
    public String freeText;
    /**
     * Stays null when the row has no range type, and isOpenAt then skips the row because none of
     * its branches matches.
     */
    public DateRangeType rangeType;
    /**
     * isOpenAt reads onDate only for ON_DATE rules, and reads startDate and endDate only for
     * FOR_PERIOD rules.
     */
    public Date onDate;
    public Date endDate;
    public Date startDate;

    /**
     * Reads every hour rule of poiId, narrowed to the days from date through date2 only when both
     * dates are non-null; otherwise all rules of the place are returned. The list keeps the query
     * order, which isOpenAt relies on.
     */
    public static ArrayList<OperationHours> loadHours(int poiId, Date date, Date date2, DatabaseAccess databaseAccess) {
        String query;
        Cursor rawQuery = null;
        ArrayList<OperationHours> result = new ArrayList<>();
        // A zero or negative id returns an empty list without touching the database.
        if (poiId <= 0) {
            return result;
        }
        try {
            String languageCode = AppSettings.getLanguageCode(databaseAccess.context);
            String str = "";
            // Keeps all_year rules, period rules whose zstartDate..zendDate overlaps the window,
            // rules with a null or empty zidmtrip, and single-date rules whose zondate falls
            // inside the window.
            if (date != null && date2 != null) {
                // The window bounds come from DateUtil.startOfDay(date) and
                // DateUtil.dayMaximumDate(date2) as epoch milliseconds, and are compared directly
                // against the stored date columns.
                long mostrecent = DateUtil.startOfDay(date).getTime();
                long mostrecent2 = DateUtil.dayMaximumDate(date2).getTime();
                str = ((((((((" AND ( (" + "ZOPERATIONHOURS.zrangetype = 'all_year' ") + ") OR (") + "(ZOPERATIONHOURS.zstartDate <= " + mostrecent2) + " AND ZOPERATIONHOURS.zendDate >= " + mostrecent + ")) OR ") + "ifnull( ZOPERATIONHOURS.zidmtrip , '')") + " = '' OR ") + "(ZOPERATIONHOURS.zondate between " + mostrecent) + " AND " + mostrecent2) + ")) ";
            }
            // Rows come back with all_year first, then for_period, then every other range type. In
            // isOpenAt, a matching all_year rule therefore decides before any period or
            // single-date rule.
            query = "SELECT ZOPERATIONHOURS.ZIDMTRIP as ZOPERATIONHOURS_ZIDMTRIP, ZOPERATIONHOURS.ZMONDAY as ZOPERATIONHOURS_ZMONDAY, ZOPERATIONHOURS.ZTUESDAY as ZOPERATIONHOURS_ZTUESDAY, ZOPERATIONHOURS.ZWEDNESDAY as ZOPERATIONHOURS_ZWEDNESDAY, ZOPERATIONHOURS.ZTHURSDAY as ZOPERATIONHOURS_ZTHURSDAY, ZOPERATIONHOURS.ZFRIDAY as ZOPERATIONHOURS_ZFRIDAY, ZOPERATIONHOURS.ZSATURDAY as ZOPERATIONHOURS_ZSATURDAY, ZOPERATIONHOURS.ZSUNDAY as ZOPERATIONHOURS_ZSUNDAY, ZOPERATIONHOURS.ZSTARTTIMEHOUR as ZOPERATIONHOURS_ZSTARTTIMEHOUR, ZOPERATIONHOURS.ZSTARTTIMEMIN as ZOPERATIONHOURS_ZSTARTTIMEMIN, ZOPERATIONHOURS.ZENDTIMEHOUR as ZOPERATIONHOURS_ZENDTIMEHOUR, ZOPERATIONHOURS.ZENDTIMEMIN as ZOPERATIONHOURS_ZENDTIMEMIN, ZOPERATIONHOURS.ZSTATE as ZOPERATIONHOURS_ZSTATE, ZOPERATIONHOURS.ZRANGETYPE as ZOPERATIONHOURS_ZRANGETYPE, ZOPERATIONHOURS.ZONDATE as ZOPERATIONHOURS_ZONDATE, ZOPERATIONHOURS.ZENDDATE as ZOPERATIONHOURS_ZENDDATE, ZOPERATIONHOURS.ZSTARTDATE as ZOPERATIONHOURS_ZSTARTDATE, CASE WHEN ZOPERATIONHOURS.zstate='free_text' THEN OperationHourTRANSLATION.zname ELSE '' END AS H_FREE_TEXT " + " FROM ZOPERATIONHOURS " + " left join zguide on zguide.zisselected=1 " + SqlFragments.operationHourTranslationJoin(languageCode) + " WHERE " + " ZPOI= " + poiId + str + " order by CASE WHEN zrangetype = 'for_period' THEN 1 ELSE CASE WHEN zrangetype='all_year' THEN 0 ELSE 2 END END ";
            rawQuery = databaseAccess.rawQuery(query, (String[]) null);
            // A null cursor simply ends the loop, leaving an empty list.
            while (rawQuery != null && rawQuery.moveToNext()) {
                OperationHours operationHours = new OperationHours();
                operationHours.monday = DatabaseAccess.getIntColumn(rawQuery, "ZOPERATIONHOURS_ZMONDAY");
                operationHours.tuesday = DatabaseAccess.getIntColumn(rawQuery, "ZOPERATIONHOURS_ZTUESDAY");
                operationHours.wednesday = DatabaseAccess.getIntColumn(rawQuery, "ZOPERATIONHOURS_ZWEDNESDAY");
                operationHours.thursday = DatabaseAccess.getIntColumn(rawQuery, "ZOPERATIONHOURS_ZTHURSDAY");
                operationHours.friday = DatabaseAccess.getIntColumn(rawQuery, "ZOPERATIONHOURS_ZFRIDAY");
                operationHours.saturday = DatabaseAccess.getIntColumn(rawQuery, "ZOPERATIONHOURS_ZSATURDAY");
                operationHours.sunday = DatabaseAccess.getIntColumn(rawQuery, "ZOPERATIONHOURS_ZSUNDAY");
                operationHours.startHour = DatabaseAccess.getNullableInt(rawQuery, "ZOPERATIONHOURS_ZSTARTTIMEHOUR");
                operationHours.startMinute = DatabaseAccess.getNullableInt(rawQuery, "ZOPERATIONHOURS_ZSTARTTIMEMIN");
                operationHours.endHour = DatabaseAccess.getNullableInt(rawQuery, "ZOPERATIONHOURS_ZENDTIMEHOUR");
                operationHours.endMinute = DatabaseAccess.getNullableInt(rawQuery, "ZOPERATIONHOURS_ZENDTIMEMIN");
                String colString = DatabaseAccess.getString(rawQuery, "ZOPERATIONHOURS_ZSTATE");
                // The state text is matched case-insensitively: open gives 1, free_text gives 2
                // and any other value gives 0.
                operationHours.state = colString.equalsIgnoreCase("open") ? 1 : colString.equalsIgnoreCase("free_text") ? 2 : 0;
                operationHours.freeText = rawQuery.getString(rawQuery.getColumnIndex("H_FREE_TEXT"));
                String rangeTypeName = DatabaseAccess.getString(rawQuery, "ZOPERATIONHOURS_ZRANGETYPE");
                if (rangeTypeName != null) {
                    operationHours.rangeType = DateRangeType.valueOfName(rangeTypeName);
                }
                // Each date column is read as a long and converted, and a null result keeps the
                // field null.
                Date onDate = DateUtil.millisToDate(readLong(rawQuery, "ZOPERATIONHOURS_ZONDATE"));
                if (onDate != null) {
                    operationHours.onDate = onDate;
                }
                Date endDate = DateUtil.millisToDate(readLong(rawQuery, "ZOPERATIONHOURS_ZENDDATE"));
                if (endDate != null) {
                    operationHours.endDate = endDate;
                }
                Date startDate = DateUtil.millisToDate(readLong(rawQuery, "ZOPERATIONHOURS_ZSTARTDATE"));
                if (startDate != null) {
                    operationHours.startDate = startDate;
                }
                result.add(operationHours);
            }
        } catch (Throwable th) {
            try {
                ExceptionReporter.logException(th, false);
            } finally {
                CommonUtils.closeCursor(rawQuery);
            }
            return result;
        }
        CommonUtils.closeCursor(rawQuery);
        return result;
    }

    /**
     * Orders rules as follows: non-free-text before free-text, then an open rule before a non-open
     * one, then by dates, and finally by the number of active weekdays, fewer first.
     */
    public final int compareTo(Object o) {
        OperationHours other = (OperationHours) o;
        // Falls to the final else, which returns -1, when other is null or when other is free text
        // while this rule is not.
        if (other != null && (!other.isFreeText() || this.isFreeText())) {
            if (!other.isFreeText() && this.isFreeText()) {
                return 1;
            }
            // True when exactly one of the two rules is open, and the open one sorts first.
            if ((!other.isOpen() || !this.isOpen()) && (other.isOpen() || this.isOpen())) {
                if (other.isOpen()) {
                    return 1;
                }
                return this.isOpen() ? -1 : 0;
            } else if (this.startDate != null) {
                if (other.endDate == null) {
                    return 1;
                }
                return this.startDate.compareTo(other.endDate);
            } else if (this.onDate != null) {
                if (other.onDate == null) {
                    return 1;
                }
                return this.onDate.compareTo(other.onDate);
            } else {
                // With no dates on this rule, an other rule with an endDate or onDate sorts after
                // it. Two undated rules compare by active weekdays, so 5 days sort before 7.
                if (other.endDate != null) {
                    return -1;
                }
                if (other.onDate != null) {
                    return -1;
                }
                return Integer.compare(countDays(), other.countDays());
            }
        } else return -1;
    }

    /**
     * Decides whether place poiId is open at date from its hour rules. The first rule, in
     * loadHours order, that covers the date's weekday or calendar day and the time of day, and has
     * state 0 or 1, returns closed or open. When no rule decides, the place counts as open unless
     * some rule with state 1 was seen, in which case it is closed. fragment must be non-null
     * whenever rules exist.
     */
    public static boolean isOpenAt(java.util.Date date, DatabaseAccess dao, int poiId, MtripBaseFragment fragment) {
        int month;
        // Passing date as both bounds limits the rules to those relevant to that one day.
        java.util.ArrayList<com.velbevik.poi.OperationHours> operationHoursList = loadHours(poiId, date, date, dao);
        // A place with no rules counts as open.
        if (operationHoursList.isEmpty()) {
            return true;
        }

        // Day of month, weekday, month and minute are captured before the loop, because util is
        // reused below to read the rules' dates and loses this time.
        Calendar util = Calendar.getInstance();
        util.setTime(date);
        final int dayOfMonth = util.get(Calendar.DAY_OF_MONTH);
        final int day = util.get(Calendar.DAY_OF_WEEK);
        month = util.get(Calendar.MONTH);
        // Counts minutes since midnight, so 14:30 gives 14 * 60 + 30 = 870. All time windows below
        // compare in this unit, with inclusive bounds.
        int currentMinute = (util.get(Calendar.HOUR_OF_DAY) * 60) + util.get(Calendar.MINUTE);
        boolean foundValidHours = false;
        for (final com.velbevik.poi.OperationHours hours : operationHoursList) {

            // If the fragment's activity is gone, the check stops and reports open.
            if (fragment.isActivityGone()) return true;

            // An on-date rule applies only when onDate has the same day of month and month as
            // date; the year is not compared.
            if (hours.rangeType == DateRangeType.ON_DATE) {
                util.setTime(hours.onDate);

                if (dayOfMonth == util.get(Calendar.DAY_OF_MONTH) && month == util.get(Calendar.MONTH)) {
                    // Both hours negative, or start and end both 00:00, means the rule covers the
                    // whole day.
                    if (
                            (hours.endHour < 0 && hours.startHour < 0)
                                    || (hours.endHour == 0 && hours.startHour == 0 && hours.endMinute == 0 && hours.startMinute == 0)) {//applies to the whole day
                        if (hours.state == 0) {
                            return false;
                        }
                        if (hours.state == 1) {
                            return true;
                        }
                    } else if ((hours.endHour >= 0 || hours.startHour >= 0) && hours.endHour < 0 && hours.startHour >= 0) {//start time only
                        int hourStart = (hours.startHour * 60) + hours.startMinute;
                        if (hourStart <= currentMinute) {
                            if (hours.state == 0) {
                                return false;
                            }
                            if (hours.state == 1) {
                                return true;
                            }
                        }
                    } else if ((hours.endHour >= 0 || hours.startHour >= 0) && hours.endHour >= 0 && hours.startHour < 0) {//end time only
                        int endTime = (hours.endHour * 60) + hours.endMinute;
                        if (endTime >= currentMinute) {
                            if (hours.state == 0) {
                                return false;
                            }
                            if (hours.state == 1) {
                                return true;
                            }
                        }
                    } else if ((hours.endHour >= 0 || hours.startHour >= 0) && hours.endHour >= 0 && hours.startHour >= 0) {//between
                        int startTime = (hours.startHour * 60) + hours.startMinute;
                        int endTime = (hours.endHour * 60) + hours.endMinute;
                        if (hours.startHour <= hours.endHour) {//start hour not after end hour
                            if (startTime <= currentMinute && currentMinute <= endTime) {
                                if (hours.state == 0) {
                                    return false;
                                } else if (hours.state == 1) {
                                    return true;
                                }
                            }
                        } else {//range wraps past midnight
                            // Take a wrapped window of 22:00 to 02:00, so start is 1320 and end is
                            // 120. At 01:00, currentMinute is 60, which is <= 120, so the rule
                            // applies.
                            if (startTime <= currentMinute || currentMinute <= endTime) {
                                if (hours.state == 0) {
                                    return false;
                                } else if (hours.state == 1) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                // Any open on-date rule marks that open hours exist, even when its day did not
                // match.
                if (hours.state == 1) {
                    foundValidHours = true;
                }
            } else if (hours.rangeType == DateRangeType.ALL_YEAR) {
                boolean day_open = true;
                switch (day) {
                    case Calendar.SUNDAY:
                        day_open = hours.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        day_open = hours.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        day_open = hours.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        day_open = hours.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        day_open = hours.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        day_open = hours.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        day_open = hours.saturday == 1;
                        break;
                }

                // An open all-year rule marks that open hours exist before its weekday is checked,
                // so it counts even on a day it does not cover.
                if (hours.state == 1) {
                    foundValidHours = true;
                }

                // The time tests below follow the same whole-day, start-only, end-only and between
                // rules as the on-date branch.
                if (day_open) {
                    if (
                            (hours.endHour < 0 && hours.startHour < 0)
                                    || (hours.endHour == 0 && hours.startHour == 0 && hours.endMinute == 0 && hours.startMinute == 0)) {
                        //applies to the whole day
                        if (hours.state == 0) {
                            return false;
                        }
                        if (hours.state == 1) {
                            return true;
                        }
                    } else if ((hours.endHour >= 0 || hours.startHour >= 0) && hours.endHour < 0 && hours.startHour >= 0) {//start time only
                        int startTime = (hours.startHour * 60) + hours.startMinute;
                        if (startTime <= currentMinute) {
                            if (hours.state == 0) {
                                return false;
                            }
                            if (hours.state == 1) {
                                return true;
                            }
                        }
                    } else if ((hours.endHour >= 0 || hours.startHour >= 0) && hours.endHour >= 0 && hours.startHour < 0) {//end time only
                        int endTime = (hours.endHour * 60) + hours.endMinute;
                        if (endTime >= currentMinute) {
                            if (hours.state == 0) {
                                return false;
                            }
                            if (hours.state == 1) {
                                return true;
                            }
                        }
                    } else if ((hours.endHour >= 0 || hours.startHour >= 0) && hours.endHour >= 0 && hours.startHour >= 0) {//between
                        int startTime = (hours.startHour * 60) + hours.startMinute;
                        int endTime = (hours.endHour * 60) + hours.endMinute;
                        if (hours.startHour <= hours.endHour) {
                            if (startTime <= currentMinute && currentMinute <= endTime) {
                                if (hours.state == 0) {
                                    return false;
                                }
                                if (hours.state == 1) {
                                    return true;
                                }
                            }
                        } else {
                            // For a wrapped window, the time is outside only when it lies after
                            // the end and before the start, as 15:00 does against 22:00 to 02:00.
                            // Such a rule is skipped.
                            if (startTime > currentMinute && currentMinute > endTime) {
                                continue;
                            }
                            if (hours.state == 0) {
                                return false;
                            }
                            if (hours.state == 1) {
                                return true;
                            }
                        }
                    }
                }
            } else if (hours.rangeType == DateRangeType.FOR_PERIOD) {
                if (hours.state == 1) {
                    foundValidHours = true;
                }
                boolean day_is_active = true;
                boolean date_is_active = true;
                switch (day) {
                    case Calendar.SUNDAY:
                        day_is_active = hours.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        day_is_active = hours.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        day_is_active = hours.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        day_is_active = hours.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        day_is_active = hours.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        day_is_active = hours.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        day_is_active = hours.saturday == 1;
                        break;
                }

                // With both dates set, date counts as active when it lies within them. Otherwise
                // month and day are compared with the year ignored, so the period recurs every
                // year.
                if (hours.startDate != null && hours.endDate != null) {
                    util.setTime(hours.startDate);
                    int hourOfStartDate = util.get(Calendar.DAY_OF_MONTH);
                    int startMonth = util.get(Calendar.MONTH);
                    util.setTime(hours.endDate);
                    int hourOfEndDate = util.get(Calendar.DAY_OF_MONTH);
                    int endMonth = util.get(Calendar.MONTH);
                    if (date.compareTo(hours.startDate) == ComparisonResult.NSOrderedAscending.id || date.compareTo(hours.endDate) == ComparisonResult.NSOrderedDescending.id) {//date outside the start/end range
                        // When endDate is before startDate, the day and month need only be on or
                        // after the start or on or before the end. For example, 1 Dec to 15 Feb
                        // covers 10 Jan, since month 0 comes before month 1.
                        if (hours.endDate.compareTo(hours.startDate) == ComparisonResult.NSOrderedAscending.id) {//period wraps over the year end
                            if (
                                    (month > startMonth || (month == startMonth && dayOfMonth >= hourOfStartDate))
                                            || (month < endMonth || (month == endMonth && dayOfMonth <= hourOfEndDate))) {//day and month inside the wrapped period
                            } else {
                                date_is_active = false;
                            }
                        } else {
                            // Otherwise day and month must lie between start and end. For example,
                            // 1 Jun to 31 Aug covers 15 Jul, because month 6 lies between 5 and 7
                            // (Calendar months count from 0).
                            date_is_active = (month > startMonth || (month == startMonth && dayOfMonth >= hourOfStartDate))
                                    && (month < endMonth || (month == endMonth && dayOfMonth <= hourOfEndDate));
                            if (!date_is_active) {
                                if (date.after(hours.startDate) && date.before(hours.endDate)) {
                                    date_is_active = true;
                                }
                            }
                        }
                    } else {
                        date_is_active = true;
                    }
                } else if (hours.startDate == null && hours.endDate != null) {
                    util.setTime(hours.endDate);
                    int hourOfDate = util.get(Calendar.DAY_OF_MONTH);
                    int monthOfName = util.get(Calendar.MONTH);
                    date_is_active = (month < monthOfName || (month == monthOfName && dayOfMonth <= hourOfDate));
                } else if (hours.startDate == null) {
                    date_is_active = true;
                } else {
                    util.setTime(hours.startDate);
                    int hourOfStartDate = util.get(Calendar.DAY_OF_MONTH);
                    int outOfType = util.get(Calendar.MONTH);
                    date_is_active = (month > outOfType || (month == outOfType && dayOfMonth >= hourOfStartDate));
                }

                // The time and state tests then follow the same rules as the other range types.
                if (day_is_active && date_is_active) {
                    if (
                            (hours.endHour < 0 && hours.startHour < 0)
                                    || (hours.endHour == 0 && hours.startHour == 0 && hours.endMinute == 0 && hours.startMinute == 0)) {//applies to the whole day
                        if (hours.state == 0) {
                            return false;
                        }
                        if (hours.state == 1) {
                            return true;
                        }
                    } else if ((hours.endHour >= 0 || hours.startHour >= 0) && hours.endHour < 0 && hours.startHour >= 0) {//start time only
                        int startTime = (hours.startHour * 60) + hours.startMinute;
                        if (startTime <= currentMinute) {
                            if (hours.state == 0) {
                                return false;
                            }
                            if (hours.state == 1) {
                                return true;
                            }
                        }
                    } else if ((hours.endHour >= 0 || hours.startHour >= 0) && hours.endHour >= 0 && hours.startHour < 0) {//end time only
                        int endTime = (hours.endHour * 60) + hours.endMinute;
                        if (endTime >= currentMinute) {
                            if (hours.state == 0) {
                                return false;
                            }
                            if (hours.state == 1) {
                                return true;
                            }
                        }
                    } else if ((hours.endHour >= 0 || hours.startHour >= 0) && hours.endHour >= 0 && hours.startHour >= 0) {//between
                        int startTime = (hours.startHour * 60) + hours.startMinute;
                        int endTime = (hours.endHour * 60) + hours.endMinute;
                        if (hours.startHour <= hours.endHour) {
                            if (startTime <= currentMinute && currentMinute <= endTime) {
                                if (hours.state == 0) {
                                    return false;
                                }
                                if (hours.state == 1) {
                                    return true;
                                }
                            }
                        } else {
                            // An empty branch here means the time lies outside the wrapped window,
                            // so the rule does not decide.
                            if (startTime > currentMinute && currentMinute > endTime) {
                            } else {
                                if (hours.state == 0) {
                                    return false;
                                }
                                if (hours.state == 1) {
                                    return true;
                                }
                            }
                        }
                    }
                }

            }
        }
        // When no rule decided, the place is open if no open rule was seen, and closed if open
        // hours exist but none covers this time.
        if (!foundValidHours) return true;
        return false;
    }

    /**
     * Tells whether poiId has at least one rule with state 'open'. It returns false for a
     * non-positive id, when nothing matches, or when the query fails, in which case the error is
     * logged.
     */
    public static boolean hasOpenHours(DatabaseAccess dao, int poiId) {
        if (poiId <= 0) {
            return false;
        }

        try {
            String languageCode = AppSettings.getLanguageCode(dao.context);
            String selectQuery = "SELECT  ZOPERATIONHOURS.zidmtrip "
                    + " FROM "
                    + " ZOPERATIONHOURS "
                    + " left join zguide on zguide.zisselected=1 "
                    + SqlFragments.operationHourTranslationJoin(languageCode)
                    + " WHERE "
                    + " ZPOI= " + poiId
                    + " AND ZOPERATIONHOURS.zstate = 'open' "
                    + " limit 1 ";

            // try-with-resources closes the cursor on every path, including the early return.
            try (Cursor rawQuery = dao.rawQuery(selectQuery, (String[]) null)) {
                if (rawQuery != null && rawQuery.moveToFirst()) {
                    // The single selected column, zidmtrip, is read as an int and must be positive
                    // for the answer to be true.
                    return rawQuery.getInt(0) > 0;
                }
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }

        return false;
    }

    public final boolean isFreeText() {
        return this.state == 2;
    }

    public final boolean isOpen() {
        return this.state == 1;
    }

    /**
     * Counts active weekdays, giving 0 to 7 when the flags are 0 or 1.
     */
    public final int countDays() {
        return ((this.monday + this.tuesday) + this.wednesday + this.thursday + this.friday + this.sunday) + this.saturday;
    }

    /**
     * True for a window ending at 00:00 with a set start other than 00:00, such as 18:00 to 00:00.
     */
    public final boolean endsAtMidnight() {
        return this.endHour == 0 && this.endMinute == 0 && this.startHour != -1 && this.startMinute != -1 && (this.startHour != 0 || this.startMinute != 0);
    }

    /**
     * False only when each of the four time values is 0 or -1, meaning no time is set or the
     * window runs 00:00 to 00:00.
     */
    public final boolean hasTime() {
        return !((this.endHour == 0 || this.endHour == -1) && ((this.endMinute == 0 || this.endMinute == -1) && ((this.startHour == 0 || this.startHour == -1) && (this.startMinute == 0 || this.startMinute == -1))));
    }

    /**
     * True for a window starting at 00:00 with a set end other than 00:00, such as 00:00 to 06:00.
     */
    public final boolean startsAtMidnight() {
        return this.startHour == 0 && this.startMinute == 0 && this.endHour != -1 && this.endMinute != -1 && (this.endHour != 0 || this.endMinute != 0);
    }

    /**
     * True when a start later than 00:00 is set and both end values are -1.
     */
    public final boolean hasStartOnly() {
        return (this.startHour > 0 || this.startMinute > 0) && ((this.startHour != -1 || this.startMinute != -1) && this.endHour == -1 && this.endMinute == -1);
    }

    /**
     * True when an end later than 00:00 is set and both start values are -1.
     */
    public final boolean hasEndOnly() {
        return (this.endHour > 0 || this.endMinute > 0) && ((this.endHour != -1 || this.endHour != -1) && this.startHour == -1 && this.startMinute == -1);
    }
}
