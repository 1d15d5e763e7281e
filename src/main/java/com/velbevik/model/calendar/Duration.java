package com.velbevik.model.calendar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations as the calendar provider stores them (RFC 2445), for example "P3600S", "PT1H30M" or
 * "P1W".
 */
public final class Duration {

    private static final Pattern FORMAT = Pattern.compile(
            "([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    /**
     * Returns 0 for text that is not such a duration; a leading "-" gives a negative value.
     */
    public static long durationInSeconds(String duration) {
        if (duration == null) {
            return 0;
        }
        Matcher matcher = FORMAT.matcher(duration.trim().toUpperCase());
        if (!matcher.matches()) {
            return 0;
        }
        long seconds = number(matcher.group(2)) * 7 * 24 * 3600
                + number(matcher.group(3)) * 24 * 3600
                + number(matcher.group(4)) * 3600
                + number(matcher.group(5)) * 60
                + number(matcher.group(6));
        return "-".equals(matcher.group(1)) ? -seconds : seconds;
    }

    private static long number(String group) {
        return group == null ? 0 : Long.parseLong(group);
    }
}
