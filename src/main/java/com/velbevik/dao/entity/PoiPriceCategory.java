/*
 * Stores the price of one price category for one attraction as a ZPOIPRICECATEGORY row. insertSql
 * and bindValues share four positions in the order attraction, category, price, own id.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class PoiPriceCategory extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("price_category_id")
    public int priceCategoryId;
    @JsonProperty("price")
    public double price;

    @JsonProperty("attraction")
    public int attraction;

    @Override
    public final String insertSql() {
        return "insert or replace into ZPOIPRICECATEGORY ( " +
            "ZPOI," +
            "ZPRICECATEGORY," +
            "ZPRICE," +
            "ZIDMTRIP" +
            ") VALUES (?,?,?,?)";
    }

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {
        binder.bindInt(1, attraction);
        binder.bindInt(2, priceCategoryId);
        // Negative prices are stored as zero: a price of -3.5 binds 0, while 12.0 binds 12.0.
        binder.bindDouble(3, Math.max(0, price));
        binder.bindInt(4, id);
    }

    /**
     * Replaces the JSON attraction value, so a parent id set through this method is the one bound
     * to ZPOI.
     */
    @Override
    public final void setParentId(int attraction) {
        this.attraction = attraction;
    }
}
