/*
 * Maps one article entry of the imported JSON to a row of ZDESCRIPTION, choosing between a
 * shared-POI column and the plain POI column. insertSql, bindValues and variantKey all branch on
 * the same poiShareId > 0 test, so the SQL text, the value bound at position 2 and the key stay in
 * step. An attached Source is written first, tagged with this description's id.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Description extends DbRecord {

    /**
     * Has no explicit JSON name; when above zero it takes the place of poi as the value of column
     * 2 and switches the SQL to ZPOIIDSHARE.
     */
    public int poiShareId;
    @JsonProperty(value = "id")
    public int id;
    @JsonProperty(value = "Article")
    public int article;
    @JsonProperty(value = "Attraction")
    public int poi;
    @JsonProperty(value = "text_html")
    public String textHtml;
    @JsonProperty(value = "external_link")
    public String externalLink;
    @JsonProperty(value = "subject")
    public String subject;
    @JsonProperty(value = "lang")
    public String lang;

    /**
     * Optional; when present, bindValues stores it through updateRecord after setting its
     * description to id.
     */
    @JsonProperty(value = "ModelSource")
    public Source modelSource;


    /**
     * The POI read from "Attraction": DbRecord's own setPoi would take that value from the JSON
     * reader and drop it.
     */
    @Override
    public final void setPoi(int poi) {
        this.poi = poi;
    }

    /**
     * optJSONArray yields null when source has no "Article" key; that array, the entity class, the
     * name "Description", the key "Article" and the field name "id" are passed to importRows
     * unchanged.
     */
    public static void importArticles(JSONObject source, DatabaseDao dbDao) throws Exception {
        dbDao.importRows(source.optJSONArray("Article"), Description.class, "Description", "Article", "id");
    }

    @Override
    public final String insertSql() {
        // Both statements have seven placeholders in the same order; only the second column
        // differs: ZPOIIDSHARE when poiShareId is positive, ZPOI for zero or negative.
        if (poiShareId > 0) {
            return "insert or replace into ZDESCRIPTION ( ZTEXTHTML,ZPOIIDSHARE,ZEXTERNALLINK,ZSUBJECT,ZIDMTRIP,ZLANGUAGE,ZARTICLE) VALUES (?,?,?,?,?,?,?)";
        } else {
            return "insert or replace into ZDESCRIPTION ( ZTEXTHTML,ZPOI,ZEXTERNALLINK,ZSUBJECT,ZIDMTRIP,ZLANGUAGE,ZARTICLE) VALUES (?,?,?,?,?,?,?)";
        }
    }

    @Override
    public final void bindValues(ParamBinder binder, int version, DatabaseDao db) throws Exception{
        // The linked Source is written before any of this row's values are bound, so an exception
        // from updateRecord stops the method before binding starts.
        if (modelSource != null) {
            modelSource.description = id;
            db.updateRecord(modelSource, id);
        }

        binder.bindString(1, textHtml);
        if (poiShareId > 0) {
            binder.bindInt(2, poiShareId);
        } else {
            binder.bindInt(2, poi);
        }
        binder.bindString(3, externalLink);
        binder.bindString(4, subject);
        // The JSON id fills ZIDMTRIP, the fifth column of both statements.
        binder.bindInt(5, id);
        binder.bindString(6, lang);
        binder.bindInt(7, article);
    }

    @Override
    public final String variantKey() {
        // The suffix follows the same test as insertSql, so the two SQL variants get different
        // keys: poiShareId 7 gives "com.velbevik.dao.entity.Description1", and poiShareId 0 gives
        // "com.velbevik.dao.entity.Description2".
        return getClass().getName() + "" + (poiShareId > 0 ? 1 : 2);
    }
}
