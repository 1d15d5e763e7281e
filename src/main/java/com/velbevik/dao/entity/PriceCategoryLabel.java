/*
 * A translation row for a price category, built on the shared Translation columns, with the
 * category id and a fixed type string added.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceCategoryLabel extends Translation {

    @JsonProperty("PriceCategory")
    public int priceCategory;

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {
        bindCommonColumns(binder);
        // Follows the columns set by bindCommonColumns, and the constant "price_category" at
        // position 5 marks the row's owner type.
        binder.bindInt(4, priceCategory);
        binder.bindString(5, "price_category");
    }
}
