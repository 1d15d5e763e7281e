/*
 * Turns one JSON category item of a subject configuration into a ZSUBJECTCONFCATEGORYITEM row,
 * binding its eight fields in the insert's column order.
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
public final class SubjectConfCategoryItem extends DbRecord {

    @JsonProperty("duration")
    public double duration;
    @JsonProperty("max_num_genius")
    public int maxNumGenius;
    /**
     * The JSON key and the field use the "intencity" spelling while the column is
     * ZINTENSITY_WEIGHT. Changing the key here would stop the value being read from input that
     * uses it.
     */
    @JsonProperty("intencity_weight")
    public double intencityWeight;
    @JsonProperty("subject_conf_id")
    public int subjectConfId;
    @JsonProperty("subject_conf_subject_item_id")
    public int subjectConfSubjectItemId;
    @JsonProperty("id")
    public int id;
    @JsonProperty("category")
    public int category;
    /**
     * Read through a custom deserializer. Being a Boolean, the field stays null when the key is
     * absent, and bindValues stores null as 0.
     */
    @JsonProperty("is_in_genius")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean isInGenius;

    @Override
    public final String insertSql() {
        return "insert or replace into ZSUBJECTCONFCATEGORYITEM ( ZDURATION,ZMAX_NUM_GENIUS,ZINTENSITY_WEIGHT,ZSUBJECTCONF,ZSUBJECTCONFITEM,ZIDMTRIP,ZCATEGORY,ZIS_IN_GENIUS) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void bindValues(final ParamBinder stmt, final int batch, final DatabaseDao dao) throws Exception {
        // Each bind advances idx, so a new column needs its bind placed at the same position it
        // has in insertSql.
        int idx = 1;

        //duration
        stmt.bindDouble(idx++, this.duration);

        //maxnum
        stmt.bindInt(idx++, this.maxNumGenius);

        //weight
        stmt.bindDouble(idx++, this.intencityWeight);

        //subjectconf
        stmt.bindInt(idx++, this.subjectConfId);

        //subjectconfitem
        stmt.bindInt(idx++, this.subjectConfSubjectItemId);

        //idmtrip
        stmt.bindInt(idx++, this.id);

        //category
        stmt.bindInt(idx++, this.category);

        //isingenius
        stmt.bindInt(idx++, (isInGenius != null && isInGenius) ? 1 : 0);

    }

}
