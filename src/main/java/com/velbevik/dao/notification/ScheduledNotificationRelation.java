/*
 * Stores one link between a scheduled notification id and a voyage id in
 * ZSCHEDULENOTIFICATIONRELATION via insert-or-replace; ScheduledNotification builds and writes one
 * on each of its own writes, and writeTo ignores its second and third arguments.
 */
package com.velbevik.dao.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ScheduledNotificationRelation extends DbRecord {
    public int voyageId;
    public int scheduledNotificationId;

    @Override
    public final String getInsertSql() {
        return " insert or replace into ZSCHEDULENOTIFICATIONRELATION ( " +
                "ZSCHEDULENOTIFICATION" +
                ", ZVOYAGEID  " +

                " ) VALUES (?,? " + "" +
                ")";
    }

    @Override
    public final void writeTo(ParamBinder dbSt, int nullsLbId, DatabaseDao dao) throws Exception {
        dbSt.bindInt(1, scheduledNotificationId);
        dbSt.bindInt(2, voyageId);

    }
}
