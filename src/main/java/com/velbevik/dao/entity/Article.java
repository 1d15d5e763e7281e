/*
 * Imports guide articles from a JSON payload into ZARTICLE, then saves the links between articles
 * and subarticles. importArticles first deletes stale articles of the guide with the given sku
 * whose guide_article_id is absent from the payload. It then saves each article through
 * dao.saveJson, which relies on insertSql and bindValues below keeping the same eight-column
 * order. The link import calls dao.commit() before and after its saves.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Article extends DbRecord
{
    @JsonProperty("id") public int id;
    @JsonProperty("guide_id") public int guideId;
    @JsonProperty("article_category_id") public int articleCategoryId;
    @JsonProperty("position") public int position;
    @JsonProperty("city_id") public int cityId;
    @JsonProperty("subject_id") public int subjectId;
    @JsonProperty("category_id") public String categoryId;
    @JsonProperty("guide_article_id") public int guideArticleId;

    public static void importArticles(JSONObject jsonObject, String sku, DatabaseDao dao) throws Exception{
        JSONArray articles = jsonObject.optJSONArray("Article");
        // The delete is skipped when sku is blank, the Article array is missing or dao is null;
        // the saves below still run whenever the array exists.
        if(!TextUtils2.isBlank(sku) && articles!=null && dao!=null){
            StringBuilder stringBuilder = new StringBuilder();
            // Builds a comma-separated id list: ids 12, 15 and 20 give "12,15,20", and an element
            // without guide_article_id contributes 0 through optInt.
            for( int i=0; i < articles.length(); i++ ) {
                stringBuilder.append( articles.optJSONObject(i).optInt("guide_article_id"));
                if(i<articles.length()-1){
                    stringBuilder.append(",");
                }
            }
            String ids=stringBuilder.toString();
            // An empty Article array yields an empty list, so no delete runs and existing articles
            // are kept rather than all removed.
            if(!TextUtils2.isBlank(ids)) {
                // Removes this guide's articles that are missing from the imported list
                String query =
                        " delete from zarticle "+
                                " where zarticle.zguidearticleid in "+
                                " ("+
                                "  select zarticle.zguidearticleid "+
                                " from zarticle "+
                                " left join zguide on zguide.zsku='" + sku.replace("'", "''")+"' "+
                                " where "+
                                " zarticle.zarticlecategory in ( select zarticlecategoryconfitem.zarticlecategory from zarticlecategoryconfitem "+
                                " where zarticlecategoryconfitem.ZARTICLECATEGORYCONF= zguide.ZARTICLECATEGORYCONF  )"+
                                " and ( zarticle.zguide <1 or zarticle.zguide is null   or zarticle.zguide=zguide.zidmtrip  ) "+
                                " and zarticle.zguidearticleid not in ("+ids+")"+
                                ") ";

                // Single quotes in sku are doubled so it can sit inside the SQL string literal.
                // Only articles in a category of the guide's category configuration, with no guide
                // or this guide, are candidates for removal.
                dao.execSql(query);
            }
        }
        if(articles!=null){
            for( int i=0; i < articles.length(); i++ ) {
                // Each element is passed as raw JSON text; a missing element becomes the empty
                // default string.
                dao.saveJson(articles.optString(i, ""), Article.class);
            }
        }
        importArticleSubarticles( jsonObject, dao);
    }
    private static void importArticleSubarticles(JSONObject jsonObject, final DatabaseDao dao) throws Exception {
        // Commits before the link saves and again after them, so the article saves from
        // importArticles are committed ahead of the links.
        dao.commit();
        JSONArray articleSubarticles = jsonObject.optJSONArray("ArticleSubarticle") ;
        if(articleSubarticles!=null){
            for( int i=0; i < articleSubarticles.length(); i++ ) {
                dao.saveJson(articleSubarticles.optString(i,""), SuperArticleLink.class);
            }
        }
        dao.commit();
    }

    @Override
    public final void bindValues(ParamBinder binder, int i, DatabaseDao dao) throws Exception {
        // Binds the eight fields in the ZARTICLE column order of insertSql; id goes to ZIDMTRIP,
        // and categoryId is the only string.
        int binderIndex = 1;
        binder.bindInt(binderIndex++, guideId);
        binder.bindInt(binderIndex++, articleCategoryId);
        binder.bindInt(binderIndex++, id);
        binder.bindInt(binderIndex++, position);
        binder.bindInt(binderIndex++, cityId);
        binder.bindInt(binderIndex++, subjectId);
        binder.bindString(binderIndex++, categoryId);
        binder.bindInt(binderIndex++, guideArticleId);
    }

    @Override
    public final String insertSql(){
        return    "insert  or replace into ZARTICLE "
                +"(" +
                " ZGUIDE,"+
                "ZARTICLECATEGORY,"+
                "ZIDMTRIP,"+
                "ZPOSITION,"+
                "ZCITY,"+
                "ZSUBJECT,"+
                "ZCATEGORY,"+
                "ZGUIDEARTICLEID"+
                ") VALUES (?,?,?,?,?,?,?,?)";
    }
}
