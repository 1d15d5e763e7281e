/*
 * Stores named, language-tagged text as ZTRANSLATION rows that point at one other record through a
 * model id and model type. The static import methods pull an array out of JSON and hand it to
 * dao.importRows. bindValues fills the shared columns through bindCommonColumns, then picks the
 * model id and type from the first positive reference field; subclasses such as SubjectTranslation
 * reuse bindCommonColumns and set columns 4 and 5 themselves.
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
public class Translation extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("lang")
    public String lang;
    /**
     * Each field from here down holds the id of another record, and at most one of them is stored,
     * chosen by the order tested in bindValues.
     */
    @JsonProperty("Attraction")
    public int attraction;
    @JsonProperty("SortKey")
    public int sortKey;
    @JsonProperty("PeriodType")
    public int periodType;
    @JsonProperty("Tag")
    public int tag;
    @JsonProperty("Ancillary")
    public int ancillary;
    @JsonProperty("PoiPriceCategory")
    public int poiPriceCategory;
    @JsonProperty("OperationHour")
    public int operationHour;

    /**
     * key names the JSON array to read and is also passed to dao.importRows along with
     * "Translation" and "id". A missing array reaches importRows as null.
     */
    public static void importTranslations(final String inputJson, final String key, final DatabaseDao dao) throws Exception {
        if (TextUtils2.isBlank(inputJson)) {
            return;
        }

        final JSONObject jo = new JSONObject(inputJson);
        final JSONArray list = jo.optJSONArray(key);
        dao.importRows(list, Translation.class, "Translation", key, "id");
    }

    /**
     * Takes the same steps as importTranslations, but any Exception inside, a JSON parse error
     * included, is caught and dropped, so callers get none.
     */
    public static void importTranslationsQuietly(final String inputJson, final String key, final DatabaseDao dao) throws Exception {
        try {
            if (TextUtils2.isBlank(inputJson)) {
                return;
            }

            final JSONObject jo = new JSONObject(inputJson);
            final JSONArray list = jo.optJSONArray(key);
            dao.importRows(list, Translation.class, "Translation", key, "id");
        } catch (Exception e) {

        }

    }

    /**
     * Takes the same steps as importTranslations.
     */
    public static void importTranslationsRaw(final String inputJson, final String key, final DatabaseDao dao) throws Exception {
        if (TextUtils2.isBlank(inputJson)) {
            return;
        }
        final JSONObject jo = new JSONObject(inputJson);
        final JSONArray list = jo.optJSONArray(key);
        dao.importRows(list, Translation.class, "Translation", key, "id");
    }

    /**
     * Reads the array at Client.Ancillary, and does nothing unless there is a "Client" object
     * holding that key.
     */
    public static void importClientAncillaryTranslations(final JSONObject jo, final DatabaseDao dao) throws Exception {
        JSONObject client = jo.optJSONObject("Client");
        if (client != null && client.has("Ancillary")) {
            JSONArray ancillary = client.optJSONArray("Ancillary");
            dao.importRows(ancillary, Translation.class, "Translation", "Ancillary", "id");
        }
    }

    @Override
    public void bindValues(ParamBinder stmt, int batch, DatabaseDao dao) throws Exception {
        bindCommonColumns(stmt);
        // Only the first positive reference in this order is stored. With attraction 0, sortKey 0,
        // periodType 12 and tag 5, the row gets model id 12 and type "period_type", and tag is
        // dropped.
        if (attraction > 0) {
            stmt.bindInt(4, attraction);
            stmt.bindString(5, "poi");
        } else if (sortKey > 0) {
            stmt.bindInt(4, sortKey);
            stmt.bindString(5, "sort_key");
        } else if (periodType > 0) {
            stmt.bindInt(4, periodType);
            stmt.bindString(5, "period_type");
        } else if (tag > 0) {
            stmt.bindInt(4, tag);
            stmt.bindString(5, "tag");
        } else if (ancillary > 0) {
            stmt.bindInt(4, ancillary);
            stmt.bindString(5, "ancillary");
        } else if (poiPriceCategory > 0) {
            stmt.bindInt(4, poiPriceCategory);
            stmt.bindString(5, "poi_price_category");
        } else if (operationHour > 0) {
            stmt.bindInt(4, operationHour);
            stmt.bindString(5, "operation_hour");
        } else {
            // When no reference is positive, the model id is -1 and the type is "unknow".
            stmt.bindInt(4, -1);
            stmt.bindString(5, "unknow");
        }
    }

    // columns 4 and 5 (model id and type) are bound by the caller
    protected final void bindCommonColumns(final ParamBinder stmt) throws Exception {
        // Name, id and language go to parameters 1 to 3. Column 6 is always -1, and column 7,
        // ZNAME_NFD, holds TextUtils2.stripAccents(name) in lower case.
        int idx = 1;
        stmt.bindString(idx++, name);
        stmt.bindInt(idx++, id);
        stmt.bindString(idx++, lang);
        stmt.bindInt(6, -1);
        stmt.bindString(7, TextUtils2.stripAccents(name).toLowerCase());
    }

    @Override
    public final String insertSql() {
        return "insert or replace into ZTRANSLATION (  ZNAME,ZIDMTRIP,ZLANGUAGE,ZMODELID,ZMODELTYPE,ZMODELIDSHARE,ZNAME_NFD) VALUES (?,?,?,?,?,?,?)";
    }

}
