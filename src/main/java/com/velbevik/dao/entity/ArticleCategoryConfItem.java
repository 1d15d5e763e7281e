/*
 * Holds a row of ZARTICLECATEGORYCONFITEM that links an article-category configuration to one
 * article category. It is read from JSON nested in an ArticleCategory, which sets articleCategory
 * before saving it.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ArticleCategoryConfItem extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("article_category_conf_id")
    public int articleCategoryConfId;

    /**
     * Not read from JSON. ArticleCategory.bindValues sets it to the owning category's id, and it
     * stays 0 if no owner does.
     */
    public int articleCategory;

    @Override
    public final void bindValues(ParamBinder statement, int entityIndex, DatabaseDao db) throws Exception {
        statement.bindInt(1, articleCategoryConfId);
        statement.bindInt(2, id);
        statement.bindInt(3, articleCategory);
    }

    @Override
    public final String getSql() {
        return "insert or replace into ZARTICLECATEGORYCONFITEM ( ZARTICLECATEGORYCONF,ZIDMTRIP,ZARTICLECATEGORY) VALUES (?,?,?)";
    }
}
