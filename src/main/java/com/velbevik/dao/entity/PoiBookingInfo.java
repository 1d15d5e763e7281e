/*
 * Holds one booking-contact record of a POI (phone, website, email) and writes it to ZBOOKINGINFO
 * with an insert-or-replace.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown=true)
public final class PoiBookingInfo extends DbRecord
{
    @JsonProperty("id")
    public int id;

    @JsonProperty("attraction")
    public int poi;

    @JsonProperty("phone")
    public String phone;

    @JsonProperty("website")
    public String website;

    @JsonProperty("email")
    public String email;

    /**
     * Binds in the column order of getInsertSql, not in field order. Indexes are pre-incremented,
     * so binding starts at 1, and the picture_id argument is not used.
     */
    @Override
    public final void bindValues(ParamBinder binder, int picture_id, DatabaseDao dao ) throws Exception
    {
        int idx = 0;

        binder.bindString(++idx, website );

        binder.bindInt(++idx, poi );

        binder.bindString(++idx, phone );

        binder.bindInt(++idx, id );

        binder.bindString(++idx, email );
    }

    /**
     * Assigns the owning POI's id, which is stored in the ZPOI column.
     */
    @Override
    public final void setPoi( int poiid )
    {
        poi = poiid;
    }

    @Override
    public final String getInsertSql()
    {
        return "insert or replace into ZBOOKINGINFO ( ZWEBSITE,ZPOI,ZPHONE,ZIDMTRIP,ZEMAIL) VALUES (?,?,?,?,?)";
    }

}
