/*
 * Imports price categories into ZPRICECATEGORY together with their single nested configuration
 * item. importPriceCategories first clears the ZPRICECATEGORYCONFITEM rows of the configuration
 * whose id the JSON carries, then saves each category through dao.saveJson. Binding a category
 * writes its nested item first, through dao.updateRecord, before the category's own two columns.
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
public class PriceCategory extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("name")
    public String name;
    /**
     * When present, receives this category's id in bindValues and is written before the category
     * row.
     */
    @JsonProperty("PriceCategoryConfItem")
    public PriceCategoryConfItem priceCategoryConfItem;

    @Override
    public final String insertSql() {
        return "insert or replace into ZPRICECATEGORY ( " +
            "ZNAME," +
            "ZIDMTRIP" +
            ") VALUES (?,?)";
    }

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {
        if (priceCategoryConfItem != null) {
            priceCategoryConfItem.priceCategory = id;
            dao.updateRecord(priceCategoryConfItem, id);
        }

        binder.bindString(1, name);
        binder.bindInt(2, id);
    }
    /**
     * Import Price categories
     */
    public static void importPriceCategories(String json, DatabaseDao dao) throws Exception {
        // Blank input returns before any delete, so the existing configuration items stay.
        if (TextUtils2.isBlank(json)) {
            return;
        }

        JSONObject jsonObject = new JSONObject(json);
        JSONArray array = jsonObject.optJSONArray(PriceCategory.class.getSimpleName());
        // The top-level "id" names the configuration whose items are replaced. A missing or zero
        // id skips the delete, and the saves then add to the rows already there.
        int mtripId = jsonObject.optInt("id");

        if (mtripId > 0) {
            String sql = "delete from ZPRICECATEGORYCONFITEM where ZPRICECATEGORYCONF=" + mtripId;
            dao.execSql(sql);
        }

        for (int pos = 0; array != null && pos < array.length(); pos++) {
            String jsonModel = array.optString(pos, "");
            dao.saveJson(jsonModel, PriceCategory.class);
        }
    }
    /**
     * Import price category translations
     */
    public static void importPriceCategoryLabels(JSONObject json, DatabaseDao dao) throws Exception {
        JSONArray array = json.optJSONArray(PriceCategory.class.getSimpleName());
        // Passes the "PriceCategory" array to dao.importRows together with the label class, its
        // simple name, the parent's simple name and the "id" field name.
        dao.importRows(array, PriceCategoryLabel.class, PriceCategoryLabel.class.getSimpleName(), PriceCategory.class.getSimpleName(), "id");
    }
}
