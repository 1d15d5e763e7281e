/*
 * Links a price category to a price category configuration as a ZPRICECATEGORYCONFITEM row.
 * PriceCategory.bindValues sets priceCategory to its own id before handing this record to the DAO.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class PriceCategoryConfItem extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("priceCategory")
    public int priceCategory;
    @JsonProperty("price_category_conf_id")
    public int priceCategoryConfId;

    @Override
    public final String insertSql() {
        return "insert or replace into ZPRICECATEGORYCONFITEM ( " +
            "ZPRICECATEGORYCONF," +
            "ZPRICECATEGORY," +
            "ZIDMTRIP" +
            ") VALUES (?,?,?)";
    }

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {
        // Positions match insertSql: configuration id, category id, own id.
        binder.bindInt(1, priceCategoryConfId);
        binder.bindInt(2, priceCategory);
        binder.bindInt(3, id);
    }
}
