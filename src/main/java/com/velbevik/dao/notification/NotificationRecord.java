/*
 * Writes a notification into ZNOTIFICATION with insert-or-replace, using its sku to look up prior
 * state. Its fields carry no JSON property names, so Jackson fills them under their Java names, or
 * code sets them.
 */
package com.velbevik.dao.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class NotificationRecord extends DbRecord {
    public String sku;
    public String message;
    public String data;
    public boolean isActive = true;
    public String type;
    public long startDateValidity;
    public long endDateValidity;
    public int userId;
    public int voyageId;


    @Override
    public final String getInsertSql() {
        // ZFIRED is never bound directly: the subquery copies it from an existing row with the
        // same ZSKU, or uses 0 when none exists, so rewriting a notification keeps its fired
        // state.
        return " insert or replace into ZNOTIFICATION ( " +
                "ZSKU " +
                ", ZMESSAGE " +
                ", ZDATA " +
                ", ZTYPE " +
                ", ZSTARTDATEVALIDITY " +
                " , ZENDDATEVALIDITY " +
                ", ZUSERID " +
                " , ZISACTIVE " +
                " , ZVOYAGEID " +
                " , ZFIRED " +
                ") VALUES (?,?,?,?,?,?,?,?,?" +
                " , coalesce((SELECT ZFIRED FROM  ZNOTIFICATION WHERE ZSKU " +
                " = ?),0) "

                + ")";


    }

    @Override
    public final void writeTo(ParamBinder dbSt, int nullsLbId, DatabaseDao dao) throws Exception {
        dbSt.bindString(1, sku);
        dbSt.bindString(2, message);
        dbSt.bindString(3, data);
        dbSt.bindString(4, type);
        dbSt.bindLong(5, startDateValidity);
        dbSt.bindLong(6, endDateValidity);
        dbSt.bindLong(7, userId);
        dbSt.bindInt(8, isActive ? 1 : 0);
        dbSt.bindInt(9, voyageId);
        // The sku is bound a second time, for the ZFIRED subquery's WHERE clause.
        dbSt.bindString(10, sku);

    }
}
