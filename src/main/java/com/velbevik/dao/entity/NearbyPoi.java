/*
 * Links a point of interest to a nearby one and writes the pair to ZNEARBYPOI, with the link's own
 * id as ZIDMTRIP.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class NearbyPoi extends DbRecord {
    @JsonProperty("id")
    public int id;
    @JsonProperty("nearby_poi_id")
    public int nearbyPoiId;
    @JsonProperty("attraction")
    public int poi;

    @Override
    public void writeRow(ParamBinder stmt, int i, DatabaseDao dao) throws Exception {
        stmt.bindInt(1, poi);
        stmt.bindInt(2, id);
        stmt.bindInt(3, nearbyPoiId);
    }

    @Override
    public void setParentId(int poi) {
        this.poi = poi;
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZNEARBYPOI ( ZPOI,ZIDMTRIP,ZNEARBYZPOI) VALUES (?,?,?)";
    }
}
