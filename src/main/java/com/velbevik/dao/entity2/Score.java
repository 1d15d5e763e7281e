/*
 * Holds one named score of a safety score record, read from JSON and written to ZSCORE together
 * with its parent's id. That id is set separately through setSafetyScoreId, since the JSON carries
 * only Name and Score.
 */
package com.velbevik.dao.entity2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Score extends DbRecord{
    @JsonProperty("Name")
    public String name;
    public String safetyScoreId;
    @JsonProperty("Score")
    public int score;
    @Override
    public final void bindValues(ParamBinder stat, int index, DatabaseDao dao) throws Exception {
        bindScore(stat, safetyScoreId);
    }

    /**
     * Binds name, the stored safetyScoreId and score at positions 1 to 3, matching insertSql's
     * columns; bindValues delegates here.
     */
    @Override
    public final void bindScore(ParamBinder stat, String key) throws Exception {
        stat.bindString(1, name);
        stat.bindString(2, safetyScoreId);
        stat.bindInt(3, score);
    }

    @Override
    public final void setSafetyScoreId(String safetyScoreId) {
        this.safetyScoreId = safetyScoreId;
    }

    @Override
    public final String insertSql() {
        return " insert or replace into ZSCORE  ( " +
                "ZNAME , " +
                "ZSAFETYSCORE , " +
                 "zscore ) VALUES (?,?,?)";
    }
}
