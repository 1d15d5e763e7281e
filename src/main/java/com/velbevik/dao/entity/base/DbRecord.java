package com.velbevik.dao.entity.base;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.DbEntity;
import com.velbevik.dao.sqlite.ParamBinder;

/**
 * Base of the imported entities. The writer asks for the insert SQL, the statement key and the
 * row binding through {@link DbEntity}; the entities supply them under the names below, so each
 * DbEntity method hands on to them. The statement key defaults to the class name.
 */
public abstract class DbRecord implements DbEntity {

    @Override
    public String getInsertSql() {
        return insertSql();
    }

    public String insertSql() {
        return getSql();
    }

    public String getSql() {
        return null;
    }

    @Override
    public void writeRow(ParamBinder stmt, int index, DatabaseDao dao) throws Exception {
        bindValues(stmt, index, dao);
    }

    public void bindValues(ParamBinder stmt, int index, DatabaseDao dao) throws Exception {
        writeTo(stmt, index, dao);
    }

    public void writeTo(ParamBinder stmt, int index, DatabaseDao dao) throws Exception {
    }

    @Override
    public String getKey() {
        return variantKey();
    }

    public String variantKey() {
        return getCacheKey();
    }

    public String getCacheKey() {
        return typeKey();
    }

    public String typeKey() {
        return getClass().getName();
    }

    /**
     * Rows written for a parent key (safety scores, journal entries) bind here.
     */
    @Override
    public void writeWithSku(ParamBinder stmt, String sku) throws Exception {
        writeWithJournalId(stmt, sku);
    }

    public void writeWithJournalId(ParamBinder stmt, String journalIdLocal) throws Exception {
        bindScore(stmt, journalIdLocal);
    }

    public void bindScore(ParamBinder stmt, String key) throws Exception {
    }

    @Override
    public void setSku(String sku) {
        setJournalIdLocal(sku);
    }

    public void setJournalIdLocal(String localId) {
        setSafetyScoreId(localId);
    }

    public void setSafetyScoreId(String safetyScoreId) {
    }

    @Override
    public void setParentId(int id) {
        setPoi(id);
    }

    public void setPoi(int id) {
        setGuide(id);
    }

    public void setGuide(int guide) {
    }
}
