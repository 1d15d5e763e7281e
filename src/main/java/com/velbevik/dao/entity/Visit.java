/*
 * Writes a planned visit to a point of interest into ZVISIT through one of four insert-or-replace
 * shapes. The first thirteen columns are the same in every shape; the shapes differ only in how
 * the POI is referenced. poiId goes to ZPOI; failing that, poiIdShare goes to ZPOIIDSHARE. Failing
 * both, poiPrimaryKey is resolved by z_pk subqueries into ZPOI, ZPOIIDSHARE and ZPOIIDLOCAL, and
 * otherwise poiIdLocal is stored. bindValues and variantKey follow that same precedence, which
 * checks poiId before poiPrimaryKey.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Visit extends DbRecord
{
    /**
     * Checked first among the four POI references; a positive value is stored as ZPOI directly.
     */
    public int poiId;
    public int poiIdShare;
    /**
     * updatedAt and createdAt are bound unchanged, with no unit conversion.
     */
    public long updatedAt;
    public String startTime;
    public int orderInPeriod;
    public int dayNumber;
    public int creatorId;
    public String reminder;
    public boolean isOptional;
    public String comments;
    public int poiPrimaryKey;
    public String poiIdLocal;
    public int visitDuration;
    public int tripId;
    public String bookingUrl;
    public String roomType;
    public int periodType;
    public long createdAt;
    public String reservationCode;
    public String data;


    @Override
    public final String insertSql() {
        if(poiId>0){
            return "insert or replace into ZVISIT ("
                    + "ZDAYNUMBER  " +
                    ",   ZORDERINPERIOD  " +
                    ", ZVISIT_DURATION    " +
                    ", ZPERIODTYPE  " +
                    ", ZTRIP  " +
                    ", ZCREATEDAT  " +
                    ", ZUPDATEDAT  " +
                    ", ZCOMMENTS  " +
                    ", ZRESERVATION_CODE  " +
                    ", ZSTART_TIME  " +
                    ", ZTYPE_OF_ROOM  " +
                    ", ZBOOKING_URL  " +
                    ", ZISOPTIONEL  " +
                    ", ZPOI  " +
                    ", ZREMINDER " +
                    ", ZCREATORID" +
                    ",ZDATA  " +
                    ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }
        if(poiIdShare>0){
            return "insert or replace into ZVISIT ("
                    + "ZDAYNUMBER  " +
                    ",   ZORDERINPERIOD  " +
                    ", ZVISIT_DURATION    " +
                    ", ZPERIODTYPE  " +
                    ", ZTRIP  " +
                    ", ZCREATEDAT  " +
                    ", ZUPDATEDAT  " +
                    ", ZCOMMENTS  " +
                    ", ZRESERVATION_CODE  " +
                    ", ZSTART_TIME  " +
                    ", ZTYPE_OF_ROOM  " +
                    ", ZBOOKING_URL  " +
                    ", ZISOPTIONEL  " +
                    ", ZPOIIDSHARE " +
                    ", ZREMINDER " +
                    ", ZCREATORID" +
                    ",ZDATA " +
                    ") VALUES (?,?,?,?,?,?,?,?,?,?,?,? " +
                    ",?,?,?,?,?)";
        }
        //poiPrimaryKey
        if(poiPrimaryKey>0){
            // Nineteen placeholders: thirteen shared, then three z_pk lookups that all take
            // poiPrimaryKey, then reminder, creator and data. If no ZPOI row has that z_pk, the
            // three columns get null.
            return  " insert or replace into ZVISIT ("
                    + "ZDAYNUMBER  " +
                    ",   ZORDERINPERIOD  " +
                    ", ZVISIT_DURATION    " +
                    ", ZPERIODTYPE  " +
                    ", ZTRIP  " +
                    ", ZCREATEDAT  " +
                    ", ZUPDATEDAT  " +
                    ", ZCOMMENTS  " +
                    ", ZRESERVATION_CODE  " +
                    ", ZSTART_TIME  " +
                    ", ZTYPE_OF_ROOM  " +
                    ", ZBOOKING_URL  " +
                    ", ZISOPTIONEL  " +
                    ", ZPOI  " +
                    ", ZPOIIDSHARE" +
                    ", ZPOIIDLOCAL " +
                    ", ZREMINDER " +
                    ", ZCREATORID" +
                    ",ZDATA " +
                    ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,COALESCE((select zidmtrip FROM zpoi WHERE z_pk=? ), null)" +
                    ",COALESCE((select zidshare FROM zpoi WHERE z_pk=? ), null),COALESCE((select zidlocal FROM zpoi WHERE z_pk=? ), null)" +
                    ",?,?,? )";
        }
        // Fallback when no numeric POI reference is positive; poiIdLocal may be null.
        return " insert or replace into ZVISIT ("
                + "ZDAYNUMBER  " +
                ", ZORDERINPERIOD  " +
                ", ZVISIT_DURATION    " +
                ", ZPERIODTYPE  " +
                ", ZTRIP  " +
                ", ZCREATEDAT  " +
                ", ZUPDATEDAT  " +
                ", ZCOMMENTS  " +
                ", ZRESERVATION_CODE  " +
                ", ZSTART_TIME  " +
                ", ZTYPE_OF_ROOM  " +
                ", ZBOOKING_URL  " +
                ", ZISOPTIONEL  " +
                ", ZPOIIDLOCAL " +
                ", ZREMINDER " +
                ", ZCREATORID" +
                ",ZDATA " +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ,?)";
    }




    @Override
    public final void bindValues(ParamBinder binder, int i, DatabaseDao dao) throws Exception {
        // Slots 1 to 13 are fixed across all shapes and must follow the shared column order;
        // isOptional is stored as 1 or 0 in ZISOPTIONEL.
        binder.bindInt(1, dayNumber);
        binder.bindInt(2, orderInPeriod);
        binder.bindInt(3, visitDuration);
        binder.bindInt(4, periodType);
        binder.bindInt(5, tripId);
        binder.bindLong(6, createdAt);
        binder.bindLong(7, updatedAt);
        binder.bindString(8, comments);
        binder.bindString(9, reservationCode);
        binder.bindString(10, startTime);
        binder.bindString(11, roomType);
        binder.bindString(12, bookingUrl);
        binder.bindInt(13, isOptional?1:0);
        // From slot 14 the count depends on the shape. Example with poiPrimaryKey 42 and no poiId
        // or poiIdShare: slots 14, 15 and 16 get 42, then 17 reminder, 18 creatorId and 19 data;
        // the other shapes end at 17.
        int pos=14;
        if(poiId>0){
            binder.bindInt(pos++, poiId);
            binder.bindString(pos++, reminder);
        }else if(poiIdShare>0){
            binder.bindInt(pos++, poiIdShare);
            binder.bindString(pos++, reminder);
        }else if(poiPrimaryKey>0){
            binder.bindInt(pos++, poiPrimaryKey);
            binder.bindInt(pos++, poiPrimaryKey);
            binder.bindInt(pos++, poiPrimaryKey);
            binder.bindString(pos++, reminder);
        }else{
            binder.bindString(pos++, poiIdLocal);
            binder.bindString(pos++, reminder);
        }


        // creatorId and data close every shape, after the reminder.
        binder.bindInt(pos++, creatorId);
        binder.bindString(pos++, data);
    }

    @Override public final String variantKey() {

        // Suffix digits 3, 5, 2 and 4 mark the poiId, poiIdShare, primary-key and local-id shapes;
        // string concatenation appends the int as a digit, e.g. the class name plus "3".
        String c = this.getClass().getName();
        if(poiId>0){
            return c+3;
        }else if(poiIdShare>0){
            return c+5;
        }else if(poiPrimaryKey>0){
            return c + 2;
        }
        return c+4;
    }
}
