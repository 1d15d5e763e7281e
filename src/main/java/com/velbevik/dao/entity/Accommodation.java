/*
 * Maps one accommodation record onto a row of ZACCOMMODATION; Jackson fills it from JSON and
 * ignores unknown keys. getInsertSql supplies a 25-column insert-or-replace statement, and
 * writeRow binds the fields into its placeholders in the same order, so the two lists must be
 * changed together.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Accommodation extends DbRecord {
    public int tripId;
    public int poiId;
    public int trip;
    public int startDay;
    public int endDay;
    public int voyageId;
    public int creatorId;
    public long startDate;
    public long endDate;
    public long createdAt;
    public long updatedAt;
    public String reservationCode, roomType;
    public String checkInTime, checkOutTime;
    public String name;
    public String comments;
    public String benefits;
    public String cancellationConditions;
    public Double utcOffset;
    public String data;
    public boolean hasVc;
    public String poiIdLocal;
    public int poiIdShare;
    public String chainCode;

    @Override
    public final void writeRow(ParamBinder stmt, int index, DatabaseDao dao) throws Exception {
        // Positions count from 1 and follow the column list of getInsertSql one to one; e.g.
        // tripId goes to ZIDMTRIP at 1 and chainCode to ZCHAINCODE at 25.
        int i=1;
        stmt.bindInt(i++, tripId);
        stmt.bindInt(i++, poiId);
        stmt.bindInt(i++, poiIdShare);
        stmt.bindString(i++, poiIdLocal);
        stmt.bindInt(i++, trip);
        stmt.bindLong(i++, createdAt);
        stmt.bindLong(i++, updatedAt);
        stmt.bindInt(i++, startDay);
        stmt.bindInt(i++, endDay);
        stmt.bindLong(i++, startDate);
        stmt.bindLong(i++, endDate);
        stmt.bindString(i++, reservationCode);
        stmt.bindString(i++, roomType);
        stmt.bindString(i++, checkInTime);
        stmt.bindString(i++, checkOutTime);
        stmt.bindInt(i++, voyageId);
        stmt.bindInt(i++, creatorId);
        stmt.bindString(i++, name);
        stmt.bindString(i++, comments);
        stmt.bindString(i++, benefits);
        stmt.bindString(i++, cancellationConditions);
        // The boolean is stored as 1 or 0.
        stmt.bindInt(i++, hasVc ? 1 : 0);
        // A null offset goes through bindNull, which takes no position of its own; here i is 23,
        // the ZUTCOFFSET slot, which is the fixed position SqliteBinder.bindNull uses.
        if (utcOffset == null)
            stmt.bindNull();
        else
            stmt.bindDouble(i, utcOffset);
        // The counter advances outside the branch, so data and chainCode land at 24 and 25
        // whichever branch ran.
        i++;
        stmt.bindString(i++, data);
        stmt.bindString(i++, chainCode);
    }

    @Override
    public final String getInsertSql() {
        // An existing row that clashes on a unique key is replaced rather than rejected.
        String insertSql = " insert or replace into ZACCOMMODATION ( ZIDMTRIP , ZPOI , ZPOIIDSHARE , ZPOIIDLOCAL , " +
                "ZTRIP , ZCREATEDAT , ZUPDATEDAT , ZSTARTDAY , ZENDDAY , ZSTARTDATE , ZENDDATE , " +
                "ZRESERVATION_CODE , ZTYPE_OF_ROOM , ZCHECKINTIME , ZCHECKOUTTIME , ZVOYAGEID ," +
                "ZCREATORID,ZNAME,ZCOMMENTS,ZBENEFITS,ZCANCELLATION_CONDITIONS,ZHASVC,ZUTCOFFSET,ZDATA,ZCHAINCODE ) VALUES " +
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        return insertSql;
    }
}
