/*
 * Holds the translation row for a category, tagged "category", with the owner id read from the
 * JSON key "Category".
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryTranslation extends Translation {

    @JsonProperty("Category")
    public int category;

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        bindCommonColumns(stat);
        // Positions 4 and 5 hold the owner id and the owner kind, after the shared columns that
        // bindCommonColumns binds.
        stat.bindInt(4, category);
        stat.bindString(5, "category");
    }
}
