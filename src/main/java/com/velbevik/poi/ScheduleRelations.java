/*
 * Deletes a trip's schedule notification relation rows and reports whether the delete succeeded.
 */
package com.velbevik.poi;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.ExceptionReporter;

public final class ScheduleRelations {

    public static boolean deleteScheduleRelations(final int tripId, final DatabaseAccess db) {
        try {
            return db.deleteRows("ZSCHEDULENOTIFICATIONRELATION", "zvoyageid=" + tripId, null);
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
        // An exception is logged and reported as false.
        return false;
    }
}
