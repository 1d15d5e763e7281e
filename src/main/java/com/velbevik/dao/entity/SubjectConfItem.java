/*
 * Stores one subject's display settings within a subject configuration as a ZSUBJECTCONFITEM row.
 * Four nullable flags become 0 or 1, while the ids and the position are bound as they are.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SubjectConfItem extends DbRecord {

    /**
     * The flags are Boolean, not boolean, so they can be null when the key is absent, and each
     * flag bind checks for null before unboxing.
     */
    @JsonProperty("show_picture")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean showPicture;
    @JsonProperty("subject_conf_id")
    public int subjectConfId;
    @JsonProperty("subject")
    public int subject;
    @JsonProperty("show_rating")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean showRating;
    @JsonProperty("is_in_genius_fav")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean isInGeniusFav;
    @JsonProperty("show_on_map")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean showOnMap;
    @JsonProperty("id")
    public int id;
    @JsonProperty("position")
    public int position;

    @Override
    public final String insertSql() {
        return "insert or replace into ZSUBJECTCONFITEM ( ZSHOW_PICTURE,ZSUBJECTCONF,ZSUBJECT,ZSHOW_RATING,ZIS_IN_GENIUS_FAV,ZSHOW_ON_MAP,ZIDMTRIP,ZPOSITION) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void bindValues(final ParamBinder stmt, final int batch, final DatabaseDao dao) throws Exception {
        // In each flag bind && binds tighter than ?:, so showPicture != null && showPicture ? 1 :
        // 0 reads as (showPicture != null && showPicture) ? 1 : 0. Null and false give 0, true
        // gives 1, and null is never unboxed.
        int idx = 1;

        //showpicture
        stmt.bindInt(idx++, showPicture != null && showPicture ? 1 : 0);

        //subjectconf
        stmt.bindInt(idx++, this.subjectConfId);

        //subject
        stmt.bindInt(idx++, this.subject);

        //showRating
        stmt.bindInt(idx++, showRating != null && showRating ? 1 : 0);

        //isInGeniusFav
        stmt.bindInt(idx++, isInGeniusFav != null && isInGeniusFav ? 1 : 0);

        //showOnMap
        stmt.bindInt(idx++, showOnMap != null && showOnMap ? 1 : 0);

        //id
        stmt.bindInt(idx++, this.id);

        //position
        stmt.bindInt(idx++, this.position);
    }

}
