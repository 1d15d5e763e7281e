package com.velbevik.tools;

import android.content.Context;

import com.velbevik.model.DateRangeType;
import com.velbevik.poi.OperationHours;
import com.tahiti.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Text built in the app's locale: String.format with that locale, and the lines that describe an
 * opening-hours rule.
 */
public final class StringFormatter {

    public static String format(Context context, String format, Object... args) {
        return String.format(AppSettings.getLocale(context), format, args);
    }

    /**
     * One line for a rule: its dates, its weekdays, then its hours, or "Closed" for a closed
     * rule. For example "Jun 1 - Aug 31: Mon, Tue 09:00 - 17:00".
     */
    public static String formatOperationHour(Context context, OperationHours hour, String language) {
        StringBuilder text = new StringBuilder();
        DateFormat dayFormat = LocalDateFormats.monthDayFormat(context);
        if (hour.rangeType == DateRangeType.FOR_PERIOD && (hour.startDate != null || hour.endDate != null)) {
            if (hour.startDate != null) {
                text.append(dayFormat.format(hour.startDate));
            }
            text.append(" - ");
            if (hour.endDate != null) {
                text.append(dayFormat.format(hour.endDate));
            }
            text.append(": ");
        } else if (hour.rangeType == DateRangeType.ON_DATE && hour.onDate != null) {
            text.append(dayFormat.format(hour.onDate)).append(": ");
        }
        String days = formatDays(hour, new Locale(language));
        if (days.length() > 0) {
            text.append(days).append(' ');
        }
        if (hour.isOpen()) {
            text.append(formatTimes(hour));
        } else {
            text.append(context.getString(R.string.Closed));
        }
        return text.toString().trim();
    }

    /**
     * Weekdays and hours only; coupons carry no dates.
     */
    public static String formatCouponHours(Context context, OperationHours hour, String language) {
        String days = formatDays(hour, new Locale(language));
        String times = formatTimes(hour);
        return days.length() > 0 ? (days + " " + times).trim() : times;
    }

    /**
     * The rule's weekdays in the app locale, or "" when it names none.
     */
    public static String formatOpeningDay(Context context, OperationHours hour) {
        return formatDays(hour, AppSettings.getLocale(context));
    }

    /**
     * Short names of the active weekdays from Monday on; "" when none or all seven are active.
     */
    private static String formatDays(OperationHours hour, Locale locale) {
        int[] flags = {hour.monday, hour.tuesday, hour.wednesday, hour.thursday, hour.friday, hour.saturday, hour.sunday};
        int[] days = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
        String[] names = DateFormatSymbols.getInstance(locale).getShortWeekdays();
        StringBuilder text = new StringBuilder();
        int count = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == 1) {
                if (count > 0) {
                    text.append(", ");
                }
                text.append(names[days[i]]);
                count++;
            }
        }
        return count == flags.length ? "" : text.toString();
    }

    /**
     * "HH:mm - HH:mm"; a missing side is left empty, and a whole-day rule gives "".
     */
    private static String formatTimes(OperationHours hour) {
        if (!hour.hasTime()) {
            return "";
        }
        String start = hour.startHour >= 0 ? String.format(Locale.US, "%02d:%02d", hour.startHour, Math.max(0, hour.startMinute)) : "";
        String end = hour.endHour >= 0 ? String.format(Locale.US, "%02d:%02d", hour.endHour, Math.max(0, hour.endMinute)) : "";
        return start + " - " + end;
    }
}
