/*
 * Holds translations of article categories, tagged with the owner kind "article_category".
 * loadTranslations passes the "ArticleCategory" array and the key names to db.importRows, and
 * bindValues adds the category id and the tag after the columns that Translation binds.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.sqlite.ParamBinder;
import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArticleCategoryTranslation extends Translation {

    @JsonProperty("article_category_id")
    public int article_category_id;

    public static void loadTranslations(JSONObject jsonObject, DatabaseDao db) throws Exception {
        JSONArray articleCategories = jsonObject.optJSONArray("ArticleCategory");
        // The class and the three key strings tell importRows how to build each translation row
        // and which category field links it to its owner.
        db.importRows(articleCategories, ArticleCategoryTranslation.class,
                "ArticleCategoryTranslation",
                "article_category_id",
                "id");
    }

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        // The shared translation columns are bound first, and the owner id and kind follow at
        // positions 4 and 5.
        bindCommonColumns(stat);
        stat.bindInt(4, article_category_id);
        // This tag separates article-category rows from the "category", "city" and "city_area"
        // rows that the other Translation subclasses write.
        stat.bindString(5, "article_category");
    }
}
