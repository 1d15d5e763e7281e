package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

/**
 * One opening-hours rule of a POI, stored in ZOPERATIONHOURS (read back by poi.OperationHours).
 * Its free text is a Translation with model type "operation_hour".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class OperationHour extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("attraction")
    public int poi;

    @JsonProperty("monday")
    public int monday;
    @JsonProperty("tuesday")
    public int tuesday;
    @JsonProperty("wednesday")
    public int wednesday;
    @JsonProperty("thursday")
    public int thursday;
    @JsonProperty("friday")
    public int friday;
    @JsonProperty("saturday")
    public int saturday;
    @JsonProperty("sunday")
    public int sunday;

    @JsonProperty("start_time_hour")
    public Integer startTimeHour;
    @JsonProperty("start_time_min")
    public Integer startTimeMin;
    @JsonProperty("end_time_hour")
    public Integer endTimeHour;
    @JsonProperty("end_time_min")
    public Integer endTimeMin;

    /**
     * "open", "closed" or "free_text".
     */
    @JsonProperty("state")
    public String state;

    /**
     * "on_date", "for_period" or "all_year" (model.DateRangeType).
     */
    @JsonProperty("range_type")
    public String rangeType;

    @JsonProperty("on_date")
    public long onDate;
    @JsonProperty("start_date")
    public long startDate;
    @JsonProperty("end_date")
    public long endDate;

    /**
     * Positions follow the column order of insertSql. A missing hour (-1) or date (0) is stored as
     * NULL, which OperationHours reads as unset and the POI queries as "no end date".
     */
    @Override
    public final void bindValues(ParamBinder binder, int index, DatabaseDao dao) throws Exception {
        binder.bindInt(1, id);
        binder.bindInt(2, poi);
        binder.bindInt(3, monday);
        binder.bindInt(4, tuesday);
        binder.bindInt(5, wednesday);
        binder.bindInt(6, thursday);
        binder.bindInt(7, friday);
        binder.bindInt(8, saturday);
        binder.bindInt(9, sunday);
        binder.bindLong(10, startTimeHour == null ? -1 : startTimeHour);
        binder.bindLong(11, startTimeMin == null ? -1 : startTimeMin);
        binder.bindLong(12, endTimeHour == null ? -1 : endTimeHour);
        binder.bindLong(13, endTimeMin == null ? -1 : endTimeMin);
        binder.bindString(14, state);
        binder.bindString(15, rangeType);
        binder.bindLong(16, onDate);
        binder.bindLong(17, startDate);
        binder.bindLong(18, endDate);
    }

    @Override
    public final void setPoi(int poi) {
        this.poi = poi;
    }

    @Override
    public final String insertSql() {
        return "insert or replace into ZOPERATIONHOURS ( ZIDMTRIP,ZPOI,ZMONDAY,ZTUESDAY,ZWEDNESDAY,ZTHURSDAY,ZFRIDAY,ZSATURDAY,ZSUNDAY,"
                + "ZSTARTTIMEHOUR,ZSTARTTIMEMIN,ZENDTIMEHOUR,ZENDTIMEMIN,ZSTATE,ZRANGETYPE,ZONDATE,ZSTARTDATE,ZENDDATE) "
                + "VALUES (?,?,?,?,?,?,?,?,?,nullif(?,-1),nullif(?,-1),nullif(?,-1),nullif(?,-1),?,?,nullif(?,0),nullif(?,0),nullif(?,0))";
    }
}
