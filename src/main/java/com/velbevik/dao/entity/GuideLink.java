/*
 * Stores a translation row tied to a guide, reusing the binding of the parent Translation and
 * adding the guide id.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class GuideLink extends Translation {
    @JsonProperty("guide")
    public int guideId;

    @Override
    public void writeRow(ParamBinder stmt, int i, DatabaseDao dao) throws Exception {
        // bindCommonColumns fills the earlier placeholders; positions 4 and 5 get the guide id and
        // the fixed model type "guide".
        bindCommonColumns(stmt);
        stmt.bindInt(4, guideId);
        stmt.bindString(5, "guide");
    }

    @Override
    public void setParentId(int guideId) {
        this.guideId = guideId;
    }
}
