/*
 * Reads and updates the score filters stored in ZSCOREFILTER, maps filter type numbers to
 * localized names, and orders separator-joined strings by a numeric field.
 */
package com.velbevik.poi;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.entity2.ScoreFilter;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import com.tahiti.R;

import java.util.ArrayList;
import java.util.Comparator;

public final class ScoreFilters {

    /**
     * Types 1 to 8 map to string resources, and any other value gives an empty string.
     */
    public static String getScoreFilterName(final int type, final Context context) {
        switch (type) {
            case 1:
                return context.getString(R.string.Overall);
            case 2:
                return context.getString(R.string.Nighttime);
            case 3:
                return context.getString(R.string.Physical);
            case 4:
                return context.getString(R.string.Women);
            case 5:
                return context.getString(R.string.Theft);
            case 6:
                return context.getString(R.string.Political);
            case 7:
                return context.getString(R.string.Health);
            case 8:
                return context.getString(R.string.LGBTQ);
            default:
                return "";
        }
    }

    /**
     * Two statements keep at most one filter selected: every selected row is cleared first, then
     * the row with the given id is set. An id matching no row leaves nothing selected. If the
     * second statement throws, the error is only logged and nothing stays selected.
     */
    public static void selectScoreFilter(final int filterId, final DatabaseAccess db) {
        try {
            db.execSql(" update ZSCOREFILTER set ZISSELECTED=0 where ZISSELECTED!=0 ");
            db.execSql(" update ZSCOREFILTER set ZISSELECTED=1 where ZIDMTRIP=" + filterId);
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Returns filters in ascending ZPOSITION order and never returns null. On an error, the list
     * holds only the rows read before it occurred.
     */
    public static ArrayList<ScoreFilter> loadScoreFilters(final DatabaseAccess db) {
        final ArrayList<ScoreFilter> scoreFilterList = new ArrayList<>();
        try {
            try (final Cursor cursor = db.rawQuery(" SELECT ZSCOREFILTER.ZIDMTRIP as ZSCOREFILTER_ZIDMTRIP" +
                    " , ZSCOREFILTER.ZISSELECTED  as ZSCOREFILTER_ZISSELECTED" +
                    " , ZSCOREFILTER.ZNAME  as ZSCOREFILTER_ZNAME" +
                    " , ZSCOREFILTER.ZPOSITION  as ZSCOREFILTER_ZPOSITION  FROM ZSCOREFILTER " +
                    " order by ZSCOREFILTER.ZPOSITION asc ", null)) {
                while (cursor != null && cursor.moveToNext()) {
                    final int scoreFilterId = DatabaseAccess.getIntColumn(cursor, "ZSCOREFILTER_ZIDMTRIP");
                    final String scoreFilterName = DatabaseAccess.getString(cursor, "ZSCOREFILTER_ZNAME");
                    final int scoreFilterOrder = DatabaseAccess.getIntColumn(cursor, "ZSCOREFILTER_ZPOSITION");
                    // Only a stored value of exactly 1 counts as selected.
                    final int isSelected = DatabaseAccess.getIntColumn(cursor, "ZSCOREFILTER_ZISSELECTED");
                    scoreFilterList.add(ScoreFilter.create(scoreFilterId, scoreFilterName, scoreFilterOrder, isSelected == 1));
                }
            }
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return scoreFilterList;
    }

    /**
     * Raw comparator for strings whose fields are joined by '---###---'. Blank strings sort first,
     * and the others compare by their third field read as an integer.
     */
    public static final class OrderComparator implements Comparator {

        @Override
        public int compare(final Object arg, final Object computeDiff) {
            final String lhs = (String) arg;
            final String rhs = (String) computeDiff;

            if (TextUtils2.isBlank(lhs) && TextUtils2.isBlank(rhs)) {
                return 0;
            } else if (TextUtils2.isBlank(lhs)) {
                return -1;
            } else if (TextUtils2.isBlank(rhs)) {
                return 1;
            }

            // A string with fewer than three fields, or with a non-numeric third field, makes the
            // comparison throw. For a---###---b---###---3 against c---###---d---###---10 the
            // result is negative, since 3 is less than 10.
            String[] lhsDatas = lhs.split("---###---");
            String[] rhsDatas = rhs.split("---###---");
            return Integer.compare(Integer.parseInt(lhsDatas[2]), Integer.parseInt(rhsDatas[2]));
        }
    }
}
