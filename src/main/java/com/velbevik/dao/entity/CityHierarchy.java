/*
 * Records that one city lies under another by updating the parent of an existing ZCITY row,
 * without inserting a new one.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class CityHierarchy extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("city_id")
    public int cityId;

    @JsonProperty("sub_city_id")
    public int subCityId;

    public CityHierarchy() {
        super();
    }

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        // Placeholder 1 is ZPARENTREGION and placeholder 2 is the ZIDMTRIP of the row to change.
        // For example, city_id 5 and sub_city_id 9 set row 9's parent to 5. If row 9 does not
        // exist yet, the update matches no rows.
        stat.bindInt(2, subCityId);
        stat.bindInt(1, cityId);
    }

    @Override
    public final String getSql() {
        return "update ZCITY set ZPARENTREGION = ? where ZIDMTRIP = ?";
    }
}
