/*
 * Records where a piece of content came from: a ZSOURCE row with the source id, an external link,
 * and one owning model chosen from poi, review, description or picture.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Source extends DbRecord {
    @JsonProperty("id")  public int id;
    @JsonProperty("source_id") public int sourceId;
    @JsonProperty("attraction")  public int poi;
    @JsonProperty("picture") public int picture;
    @JsonProperty("description") public int description;
    @JsonProperty("review") public int review;
    @JsonProperty("external_link") public String externalLink;

    @Override
    public void writeRow(ParamBinder stmt, int i, DatabaseDao dao) throws Exception {
        stmt.bindInt(1, id);
        stmt.bindInt(2, sourceId);
        // The first positive id in the order poi, review, description, picture decides ZMODELID
        // and ZMODELTYPE; e.g. poi 0, review 12, picture 5 binds 12 and "review". With none
        // positive, -1 and "unknow" are stored.
        if(poi > 0){
            stmt.bindInt(3, poi);
            stmt.bindString(4, "poi");
        }else if(review > 0){
            stmt.bindInt(3, review);
            stmt.bindString(4, "review");
        }else if(description > 0){
            stmt.bindInt(3, description);
            stmt.bindString(4, "description");
        }else if(picture > 0){
            stmt.bindInt(3, picture);
            stmt.bindString(4, "picture");
        }else{
            stmt.bindInt(3, -1);
            stmt.bindString(4, "unknow");
        }
        stmt.bindString(5, externalLink);
    }

    @Override
    public void setParentId(int poi) {
        this.poi = poi;
    }

    @Override
    public String getInsertSql() {
        return " insert or replace into ZSOURCE ( ZIDMTRIP,ZSOURCETYPE,ZMODELID,ZMODELTYPE,ZURL ) VALUES (?,?,?,?,?) ";
    }
}
