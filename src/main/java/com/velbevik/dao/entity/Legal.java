/*
 * Carries the link to a legal document for a model in one language, built in code rather than from
 * JSON, and writes it to ZLEGAL.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

public class Legal extends DbRecord {
    public int modelId;
    public String link, language, modelType;

    /**
     * The id argument becomes modelId and is bound as ZMODELID.
     */
    public Legal(int id, String language, String modelType, String link) {
        this.modelId = id;
        this.language = language;
        this.modelType = modelType;
        this.link = link;
    }

    @Override
    public final void writeRow(ParamBinder stmt, int index, DatabaseDao dao) throws Exception {
        stmt.bindString(1, language);
        stmt.bindString(2, modelType);
        stmt.bindInt(3, modelId);
        stmt.bindString(4, link);
    }

    @Override
    public final String getKey() {
        return this.getClass().getName();
    }

    @Override
    public final String getInsertSql() {
        return "insert or replace into ZLEGAL ( ZLANGUAGE,ZMODELTYPE,ZMODELID,ZLINK) VALUES (?,?,?,?)";
    }
}
