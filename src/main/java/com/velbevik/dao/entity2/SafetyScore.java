/*
 * Maps a safety score record read by Jackson, with unknown JSON properties ignored, to a
 * ZSAFETYSCORE row. bindValues first passes the nested Score array and this record's id to the
 * DAO. It then binds fifteen values in insertSql's column order, the last four derived from the
 * coordinates.
 */
package com.velbevik.dao.entity2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.util.AngleUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SafetyScore extends DbRecord {
    @JsonProperty("Id")
    public String id;
    @JsonProperty("Province")
    public String province;
    @JsonProperty("Region")
    public String region;
    @JsonProperty("District")
    public String district;
    @JsonProperty("City")
    public String city;
    @JsonProperty("Country")
    public String country;
    @JsonProperty("Type")
    public String type;
    @JsonProperty("CountryCode")
    public String countryCode;
    @JsonProperty("CompositeScore")
    public int compositeScore;
    /**
     * These two fields carry no JsonProperty, so Jackson maps them by their field names.
     */
    public double latitude;
    public double longitude;

    @JsonProperty("Scores")
    public Score[] scores;

    @Override
    public final void bindValues(ParamBinder stat, int index, DatabaseDao dao) throws Exception {
        // This runs before this row's own values are bound; the id passed is the same value stored
        // below as ZIDMTRIP.
        dao.updateItemsByKey(scores, id);
        int statIndex = 1;
        stat.bindString(statIndex++, id);
        stat.bindString(statIndex++, province);
        stat.bindString(statIndex++, region);
        stat.bindString(statIndex++, district);
        stat.bindString(statIndex++, city);
        stat.bindString(statIndex++, country);
        stat.bindString(statIndex++, type);
        stat.bindString(statIndex++, countryCode);
        stat.bindInt(statIndex++, compositeScore);
        stat.bindDouble(statIndex++, latitude);
        stat.bindDouble(statIndex++, longitude);
        // Sines and cosines of both angles are stored beside the raw coordinates, and Math.sin and
        // Math.cos take radians. For a latitude of 60 degrees, about 1.047 radians, ZSINLAT gets
        // about 0.866 and ZCOSLAT 0.5.
        double phi = AngleUtil.toRadians(latitude);
        double lam = AngleUtil.toRadians(longitude);
        stat.bindDouble(statIndex++, Math.sin(phi));
        stat.bindDouble(statIndex++, Math.sin(lam));
        stat.bindDouble(statIndex++, Math.cos(phi));
        stat.bindDouble(statIndex++, Math.cos(lam));
    }

    @Override
    public final String insertSql() {
        return " insert or replace into ZSAFETYSCORE ( " +
                "ZIDMTRIP , " +
                "ZPROVINCE , " +
                "ZREGION , " +
                "ZDISTRICT , " +
                "ZCITY , " +
                "ZCOUNTRY , " +
                "ZTYPE , " +
                "ZCOUNTRYCODE , " +
                "ZCOMPOSITESCORE , " +
                "ZLATITUDE  , " +
                "ZLONGITUDE  " +
                ",ZSINLAT" +
                ",ZSINLON " +
                ",ZCOSLAT " +
                ",ZCOSLON" +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }


}
