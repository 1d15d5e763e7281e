package com.velbevik.poi;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.model.ComparisonResult;
import com.velbevik.model.DateRangeType;
import com.velbevik.model.TimeSlot;
import com.velbevik.tools.TextUtils2;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Point of interest with several identifiers and per-instance caches of the "allowed" answers
 * computed from its opening-hour entries.
 */
public class Poi extends org.mapsforge.a.a.a_2 {
    public int id, subjectId;
    /**
     * Cache for isAllowed, keyed by the exact Date instant, so two times on the same day are
     * separate keys. Nothing in this class clears it, so cached answers stay until the object is
     * discarded.
     */
    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    /**
     * Cache for isAllowedInPeriod, keyed by "<date millis>_<slot.idMtrip>". For example, millis
     * 1000 and idMtrip 7 give "1000_7".
     */
    private final HashMap<String, Boolean> flagsByKey = new HashMap<>();

    public String localId2;
    public int shareId;
    public int mtripId;
    public String name, email, label;
    /**
     * Both loops iterate this list right after loadOpeningHours reports a non-empty result for the
     * date.
     */
    private ArrayList<OperationHours> items;

    /**
     * Decides whether the POI may be visited on this date and caches the answer. A closed entry
     * with all-zero times that matches returns false at once. A matching open ON_DATE entry
     * returns true at once. Matching open weekly entries only set openMatch. If no open entry
     * exists, the date is allowed.
     */
    public final boolean isAllowed(Date date, DatabaseAccess access) {
        if (dateFlags.containsKey(date))
            return dateFlags.get(date);

        // With no entries for the date, the date is allowed only if the POI has no opening hours
        // at all.
        if (loadOpeningHours(date, date, access).isEmpty()) {
            boolean flag = !OperationHours.hasOpenHours(access, mtripId);
            dateFlags.put(date, flag);
            return flag;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only day of month, month and weekday are kept, so every rule ignores the year. MONTH is
        // zero-based, so January is 0.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int month = calendar.get(Calendar.MONTH);

        // Once any opening entry exists, the date is allowed only if one of them matches it
        boolean hasOpenEntry = false;

        boolean openMatch = false;

        for (OperationHours entry : items) {

            if (entry.rangeType == DateRangeType.ON_DATE) {
                if (entry.onDate == null)
                    continue;

                // Reusing the calendar is fine because the date's own fields were read beforehand.
                calendar.setTime(entry.onDate);
                int entryDay = calendar.get(Calendar.DAY_OF_MONTH);
                int entryMonth = calendar.get(Calendar.MONTH);

                if (day == entryDay && month == entryMonth) {
                    if (entry.openStatus == 0) {
                        // An entry of 00:00 to 00:00 means closed all day. A closed entry with
                        // other times does not deny the date here.
                        if (entry.endHour == 0 && entry.startHour == 0 && entry.endMinute == 0 && entry.startMinute == 0) {
                            dateFlags.put(date, false);
                            return false;
                        }
                    } else if (entry.openStatus == 1) {
                        dateFlags.put(date, true);
                        return true;
                    }
                }
                // Only open entries fall through to count toward hasOpenEntry.
                if (entry.openStatus != 1)
                    continue;
            } else if (entry.rangeType == DateRangeType.ALL_YEAR) {
                boolean dayMatches = false;

                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        dayMatches = entry.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        dayMatches = entry.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        dayMatches = entry.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        dayMatches = entry.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        dayMatches = entry.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        dayMatches = entry.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        dayMatches = entry.saturday == 1;
                        break;
                }

                if (dayMatches) {
                    if (entry.openStatus == 1)
                        openMatch = true;
                    else if (entry.openStatus == 0) {
                        if (entry.endHour == 0 && entry.startHour == 0 && entry.endMinute == 0 && entry.startMinute == 0) {
                            dateFlags.put(date, false);
                            return false;
                        }
                    }
                }
                if (entry.openStatus != 1)
                    continue;
            } else if (entry.rangeType == DateRangeType.FOR_PERIOD) {
                boolean dayMatches = false;

                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        dayMatches = entry.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        dayMatches = entry.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        dayMatches = entry.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        dayMatches = entry.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        dayMatches = entry.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        dayMatches = entry.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        dayMatches = entry.saturday == 1;
                        break;
                }

                boolean inRange = false;

                if (entry.startDate != null && entry.endDate != null) {

                    calendar.setTime(entry.startDate);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);

                    calendar.setTime(entry.endDate);
                    int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int endMonth = calendar.get(Calendar.MONTH);

                    // Any comparison result other than NSOrderedAscending.id is handled as a
                    // period inside one year. The else branch treats the period as wrapping the
                    // year end.
                    if (entry.endDate.compareTo(entry.startDate) != ComparisonResult.NSOrderedAscending.id) {
                        // Inclusive month/day check. For example, start 1 Mar (month 2) and end 30
                        // Jun (month 5): 15 Apr has month 3, and 3 > 2 and 3 < 5, so it is in
                        // range.
                        inRange = (month > startMonth || (month == startMonth && day >= startDay))
                                && (month < endMonth || (month == endMonth && day <= endDay));

                        // Falls back to full instants, including the year, with both ends
                        // exclusive.
                        if (!inRange)
                            inRange = date.after(entry.startDate)
                                    && date.before(entry.endDate);
                    } else
                        // the period wraps around the end of the year
                        inRange = month < startMonth || (month == startMonth && day <= startDay)
                                || month > endMonth || (month == endMonth && day >= endDay);
                } else if (entry.startDate == null) {
                    // With only an end date, the range runs from the start of any year up to that
                    // day and month, inclusive.
                    if (entry.endDate != null) {
                        calendar.setTime(entry.endDate);
                        int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                        int endMonth = calendar.get(Calendar.MONTH);
                        inRange = month < endMonth || (month == endMonth && day <= endDay);
                    } else
                        inRange = true;
                } else {
                    // With only a start date, the range runs from that day and month to the end of
                    // the year.
                    calendar.setTime(entry.startDate);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);
                    inRange = month > startMonth || (month == startMonth && day >= startDay);
                }

                if (dayMatches && inRange) {
                    if (entry.openStatus == 1)
                        openMatch = true;
                    else if (entry.openStatus == 0) {
                        if (entry.endHour == 0 && entry.startHour == 0 && entry.endMinute == 0 && entry.startMinute == 0) {
                            dateFlags.put(date, false);
                            return false;
                        }
                    }
                }
                if (entry.openStatus != 1)
                    continue;
            } else
                continue;

            // Reached only for open entries of the three handled range types.
            hasOpenEntry = true;
        }

        // No open entry seen, and no all-day closure returned earlier, so the date is allowed.
        if (!hasOpenEntry) {
            dateFlags.put(date, true);
            return true;
        }
        dateFlags.put(date, openMatch);
        return openMatch;
    }

    /**
     * Decides whether the POI is open enough during the slot. slot.startPeriod and slot.endPeriod
     * are whole hours; they are multiplied by 60 to compare with entry minutes. A null slot or
     * date returns true without caching.
     */
    public final boolean isAllowedInPeriod(Date date, DatabaseAccess access, TimeSlot slot) {
        if (slot == null || date == null) {
            return true;
        }

        String flagsKey = date.getTime() + "_" + slot.idMtrip;
        if (flagsByKey.containsKey(flagsKey)) {
            return flagsByKey.get(flagsKey);
        }

        if (loadOpeningHours(date, date, access).isEmpty()) {
            boolean flag = !OperationHours.hasOpenHours(access, mtripId);
            // This builds the same string as flagsKey.
            String newKey = date.getTime() + "_" + slot.idMtrip;
            flagsByKey.put(newKey, flag);
            return flag;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int month = calendar.get(Calendar.MONTH);

        boolean flag = false;

        for (OperationHours entry : items) {
            if (entry.rangeType == DateRangeType.ON_DATE) {
                calendar.setTime(entry.onDate);
                int entryDay = calendar.get(Calendar.DAY_OF_MONTH);
                int entryMonth = calendar.get(Calendar.MONTH);

                // Any open entry sets flag, whether or not it matches this date. The final !flag
                // then denies the slot when open entries exist but none allowed it.
                if (entry.openStatus == 1)
                    flag = true;

                if (day == entryDay && month == entryMonth) {
                    if (day == entryDay && month == entryMonth) {
                        // A negative hour means the time is not set. Both unset, or 00:00 to
                        // 00:00, means the entry covers the whole day.
                        if ((entry.endHour < 0 && entry.startHour < 0) || (entry.endHour == 0 && entry.startHour == 0 && entry.endMinute == 0 && entry.startMinute == 0)) {
                            if (entry.openStatus == 0) {
                                flagsByKey.put(flagsKey, false);
                                return false;
                            }

                            if (entry.openStatus == 1) {
                                flagsByKey.put(flagsKey, true);
                                return true;
                            }
                        } else if (entry.endHour < 0 && entry.startHour >= 0) {
                            if (entry.openStatus == 0 && (entry.startHour * 60 + entry.startMinute <= slot.startPeriod * 60)) {
                                flagsByKey.put(flagsKey, false);
                                return false;
                            }

                            if (entry.openStatus == 1 && (entry.startHour * 60 + entry.startMinute <= slot.endPeriod * 60)) {
                                flagsByKey.put(flagsKey, true);
                                return true;
                            }
                        } else if (entry.endHour >= 0 && entry.startHour < 0) {
                            if (entry.openStatus == 0 && entry.endHour * 60 + entry.endMinute >= slot.endPeriod * 60) {
                                // This false is not stored in flagsByKey, so the next call
                                // recomputes it.
                                return false;
                            }

                            if (entry.openStatus == 1 && entry.endHour * 60 + entry.endMinute >= slot.startPeriod * 60) {
                                flagsByKey.put(flagsKey, true);
                                return true;
                            }
                        } else if (entry.endHour >= 0 && entry.startHour >= 0) {
                            // For example, 9:30 to 17:00 becomes 570 to 1020.
                            int startMinutes = entry.startHour * 60 + entry.startMinute;
                            int endMinutes = entry.endHour * 60 + entry.endMinute;

                            if (entry.openStatus == 0) {
                                if (startMinutes <= slot.startPeriod * 60 && endMinutes >= slot.endPeriod * 60) {
                                    // The entry is clamped to the slot widened by one hour on each
                                    // side. For example, slot 10 to 14 and closed 9:00 to 15:00:
                                    // 540..900 stays 540..900. 360 >= (14-10-1)*60 = 180, so the
                                    // slot is denied.
                                    if (startMinutes <= (slot.startPeriod - 1) * 60)
                                        startMinutes = (slot.startPeriod - 1) * 60;
                                    if (endMinutes >= (slot.endPeriod + 1) * 60)
                                        endMinutes = (slot.endPeriod + 1) * 60;
                                    if (endMinutes - startMinutes >= (slot.endPeriod - slot.startPeriod - 1) * 60) {
                                        flagsByKey.put(flagsKey, false);
                                        return false;
                                    }
                                }
                            } else if (entry.openStatus == 1) {
                                if (startMinutes <= slot.endPeriod * 60 && endMinutes >= slot.startPeriod * 60) {
                                    if (startMinutes <= (slot.startPeriod - 1) * 60)
                                        startMinutes = (slot.startPeriod - 1) * 60;
                                    if (endMinutes >= (slot.endPeriod + 1) * 60)
                                        endMinutes = (slot.endPeriod + 1) * 60;
                                    // At least 60 minutes of the opening must fall inside the
                                    // widened slot. For example, slot 10 to 14 and open 13:30 to
                                    // 20:00: 810..1200 is clamped to 810..900, giving 90 minutes,
                                    // so the slot is allowed.
                                    if (endMinutes - startMinutes >= 60) {
                                        flagsByKey.put(flagsKey, true);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (entry.rangeType == DateRangeType.FOR_PERIOD) {
                if (entry.openStatus == 1)
                    flag = true;

                boolean dayMatches = false;

                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        dayMatches = entry.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        dayMatches = entry.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        dayMatches = entry.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        dayMatches = entry.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        dayMatches = entry.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        dayMatches = entry.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        dayMatches = entry.saturday == 1;
                        break;
                }

                boolean inRange = false;

                if (entry.startDate != null && entry.endDate != null) {
                    calendar.setTime(entry.startDate);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);

                    calendar.setTime(entry.endDate);
                    int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int endMonth = calendar.get(Calendar.MONTH);

                    if (entry.endDate.compareTo(entry.startDate) != ComparisonResult.NSOrderedAscending.id) {
                        inRange = (month > startMonth || (month == startMonth && day >= startDay))
                                && (month < endMonth || (month == endMonth && day <= endDay));

                        if (!inRange)
                            inRange = date.after(entry.startDate)
                                    && date.before(entry.endDate);
                    } else
                        // the period wraps around the end of the year
                        inRange = month < startMonth || (month == startMonth && day <= startDay)
                                || month > endMonth || (month == endMonth && day >= endDay);
                } else if (entry.startDate == null) {
                    if (entry.endDate != null) {
                        calendar.setTime(entry.endDate);
                        int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                        int endMonth = calendar.get(Calendar.MONTH);
                        inRange = month < endMonth || (month == endMonth && day <= endDay);
                    } else
                        inRange = true;
                } else {
                    calendar.setTime(entry.startDate);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);
                    inRange = month > startMonth || (month == startMonth && day >= startDay);
                }

                if (dayMatches && inRange) {
                    if ((entry.endHour < 0 && entry.startHour < 0) || (entry.endHour == 0 && entry.startHour == 0 && entry.endMinute == 0 && entry.startMinute == 0)) {
                        if (entry.openStatus == 0) {
                            flagsByKey.put(flagsKey, false);
                            return false;
                        } else if (entry.openStatus == 1) {
                            flagsByKey.put(flagsKey, true);
                            return true;
                        }
                    } else if ((entry.endHour < 0 && entry.startHour >= 0)) {
                        if (entry.openStatus == 0 && (entry.startHour * 60 + entry.startMinute <= slot.startPeriod * 60)) {
                            flagsByKey.put(flagsKey, false);
                            return false;
                        }

                        if (entry.openStatus == 1 && (entry.startHour * 60 + entry.startMinute <= slot.endPeriod * 60)) {
                            flagsByKey.put(flagsKey, true);
                            return true;
                        }
                    } else if ((entry.endHour >= 0 && entry.startHour < 0)) {
                        if (entry.openStatus == 0 && (entry.endHour * 60 + entry.endMinute >= slot.endPeriod * 60)) {
                            flagsByKey.put(flagsKey, false);
                            return false;
                        } else if (entry.openStatus == 1 && entry.endHour * 60 + entry.endMinute >= slot.startPeriod * 60) {
                            flagsByKey.put(flagsKey, true);
                            return true;
                        }
                    } else if (entry.endHour >= 0 && entry.startHour >= 0) {
                        int startMinutes = entry.startHour * 60 + entry.startMinute;
                        int endMinutes = entry.endHour * 60 + entry.endMinute;

                        if (entry.openStatus == 0) {
                            // In this branch the closure's end is compared with 12:00, not with
                            // the slot end.
                            if (startMinutes <= slot.startPeriod * 60 && (endMinutes >= 12 * 60)) {
                                if (startMinutes <= (slot.startPeriod - 1) * 60)
                                    startMinutes = (slot.startPeriod - 1) * 60;

                                if (endMinutes >= (slot.endPeriod + 1) * 60)
                                    endMinutes = (slot.endPeriod + 1) * 60;

                                // The covered span must reach the slot length plus one hour. For
                                // example, slot 10 to 14 needs 300 minutes. Closed 8:00 to 13:00
                                // clamps to 540..780, which is 240 minutes, so the slot is not
                                // denied.
                                if (endMinutes - startMinutes >= (slot.endPeriod - slot.startPeriod + 1) * 60) {
                                    flagsByKey.put(flagsKey, false);
                                    return false;
                                }
                            }
                        } else if (entry.openStatus == 1) {
                            if (startMinutes <= slot.endPeriod * 60 && endMinutes >= slot.startPeriod * 60) {
                                if (startMinutes <= (slot.startPeriod - 1) * 60)
                                    startMinutes = (slot.startPeriod - 1) * 60;

                                if (endMinutes >= (slot.endPeriod + 1) * 60)
                                    endMinutes = (slot.endPeriod + 1) * 60;

                                if (endMinutes - startMinutes >= 60) {
                                    flagsByKey.put(flagsKey, true);
                                    return true;
                                }
                            }
                        }
                    }
                }
            } else if (entry.rangeType == DateRangeType.ALL_YEAR) {
                boolean dayMatches = false;

                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        dayMatches = entry.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        dayMatches = entry.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        dayMatches = entry.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        dayMatches = entry.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        dayMatches = entry.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        dayMatches = entry.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        dayMatches = entry.saturday == 1;
                        break;
                }

                if (entry.openStatus == 1)
                    flag = true;

                if (dayMatches) {
                    if ((entry.endHour < 0 && entry.startHour < 0) || (entry.endHour == 0 && entry.startHour == 0 && entry.endMinute == 0 && entry.startMinute == 0)) {
                        if (entry.openStatus == 0) {
                            // This false is not stored in flagsByKey.
                            return false;
                        } else if (entry.openStatus == 1) {
                            flagsByKey.put(flagsKey, true);
                            return true;
                        }
                    } else if (entry.endHour < 0 && entry.startHour >= 0) {
                        if (entry.openStatus == 0 && (entry.startHour * 60 + entry.startMinute <= slot.startPeriod * 60)) {
                            flagsByKey.put(flagsKey, false);
                            return false;
                        }

                        if (entry.openStatus == 1 && (entry.startHour * 60 + entry.startMinute <= slot.endPeriod * 60)) {
                            flagsByKey.put(flagsKey, true);
                            return true;
                        }
                    } else if (entry.endHour >= 0 && entry.startHour < 0) {
                        if (entry.openStatus == 0 && (entry.endHour * 60 + entry.endMinute >= slot.endPeriod * 60)) {
                            flagsByKey.put(flagsKey, false);
                            return false;
                        } else if (entry.openStatus == 1 && entry.endHour * 60 + entry.endMinute >= slot.startPeriod * 60) {
                            flagsByKey.put(flagsKey, true);
                            return true;
                        }
                    } else if (entry.endHour >= 0 && entry.startHour >= 0) {
                        int startMinutes = entry.startHour * 60 + entry.startMinute;
                        int endMinutes = entry.endHour * 60 + entry.endMinute;

                        if (entry.openStatus == 0) {
                            if (startMinutes <= slot.startPeriod * 60 && endMinutes >= slot.endPeriod * 60) {
                                if (startMinutes <= (slot.startPeriod - 1) * 60)
                                    startMinutes = (slot.startPeriod - 1) * 60;

                                if (endMinutes >= (slot.endPeriod + 1) * 60)
                                    endMinutes = (slot.endPeriod + 1) * 60;

                                // As in the FOR_PERIOD branch, the required span is the slot
                                // length plus one hour. The ON_DATE branch uses the slot length
                                // minus one hour.
                                if (endMinutes - startMinutes >= (slot.endPeriod - slot.startPeriod + 1) * 60) {
                                    flagsByKey.put(flagsKey, false);
                                    return false;
                                }
                            }
                        } else if (entry.openStatus == 1) {
                            // Unlike the other branches, an opening here must also last at least
                            // to the slot end.
                            if (startMinutes <= slot.endPeriod * 60 && endMinutes >= slot.endPeriod * 60) {
                                if (startMinutes <= (slot.startPeriod - 1) * 60)
                                    startMinutes = (slot.startPeriod - 1) * 60;

                                if (endMinutes >= (slot.endPeriod + 1) * 60)
                                    endMinutes = (slot.endPeriod + 1) * 60;

                                if (endMinutes - startMinutes >= 60) {
                                    flagsByKey.put(flagsKey, true);
                                    return true;
                                }
                            } else if (startMinutes > endMinutes && startMinutes <= (slot.startPeriod - 1) * 60) {
                                flagsByKey.put(flagsKey, true);
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // If no open entry was seen, the slot is allowed. If open entries existed and none
        // returned true, the slot is denied.
        boolean result = !flag;
        flagsByKey.put(flagsKey, result);
        return result;
    }

    /**
     * Two POIs are equal when any positive id, mtripId or shareId matches, checked in that order.
     * Otherwise they are equal when localId2 is non-blank and matches ignoring case. Zero or
     * negative ids never make POIs equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Poi) {
            Poi rval = (Poi) other;

            if (id > 0 && id == rval.id)
                return true;

            if (mtripId > 0 && mtripId == rval.mtripId)
                return true;

            if (shareId > 0 && shareId == rval.shareId)
                return true;

            return !TextUtils2.isBlank(localId2) && localId2.equalsIgnoreCase(rval.localId2);
        }
        return false;
    }

    @Override
    public String toString() {
        // Returns the display name as stored, which may be null.
        return name;
    }

    public static final class DateFlag {

        final boolean flag;

        final Date date;

        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }

    }
}
