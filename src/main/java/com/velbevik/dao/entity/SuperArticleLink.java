/*
 * Links an article to its super article by updating an existing ZARTICLE row, without inserting a
 * new one.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SuperArticleLink extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("article_id")
    public int articleId;

    @JsonProperty("sub_article_id")
    public int subArticleId;

    public SuperArticleLink() {
    }

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        // Placeholder 1 is ZSUPERARTICLE and placeholder 2 is the ZIDMTRIP of the row to change.
        // For example, article_id 4 and sub_article_id 11 make row 11 point at 4, and a missing
        // row 11 is left as it is.
        stat.bindInt(1, articleId);
        stat.bindInt(2, subArticleId);
    }

    @Override
    public final String getSql() {
        return "update ZARTICLE set ZSUPERARTICLE = ? where ZIDMTRIP = ?";
    }
}
