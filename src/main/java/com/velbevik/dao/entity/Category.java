/*
 * Stores a category in ZCATEGORY. Before binding its own columns, it saves its nested
 * subject-configuration link item, stamped with this category's id. The symbol arrives as a number
 * string and is turned into text with HexCharUtils before it is stored.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.HexCharUtils;
import com.velbevik.tools.TextUtils2;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Category extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("subject_id")
    public int subjectId;

    @JsonProperty("color_from")
    public String colorFrom;

    @JsonProperty("symbol")
    public String symbol;

    @JsonProperty("subject")
    public int subject;

    @JsonProperty("SubjectConfCategoryItem")
    public SubjectConfCategoryItem subjectConfCategoryItem;

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        if (subjectConfCategoryItem != null) {
            // The link item must carry this category's id before db.updateRecord stores it.
            subjectConfCategoryItem.category = id;
            db.updateRecord(subjectConfCategoryItem, id);
        }
        // A blank symbol is stored as "". Any other value must parse as a decimal integer, or
        // Integer.valueOf throws NumberFormatException.
        stat.bindString(1, TextUtils2.isBlank(symbol) ? "" : HexCharUtils.hexCodeToChar(Integer.valueOf(symbol)));
        stat.bindInt(2, subject);
        stat.bindString(3, name);
        stat.bindInt(4, id);
        stat.bindInt(5, subjectId);
        // ZISSELECTED is set to 1 for each category written here.
        stat.bindInt(6, 1);
    }

    @Override
    public final String getSql() {
        return "insert or replace into ZCATEGORY ( ZSYMBOL, ZSUBJECT,ZNAME,ZIDMTRIP,ZSUBJECT, ZISSELECTED) VALUES (?,?,?,?,?,?)";
    }
}
