/*
 * Turns a JSON array of active items into ZACTIVEITEM rows for one voyage. importActiveItems
 * parses each element with the shared Jackson mapper, stamps the caller's voyage id on it, passes
 * it to dao.updateRecord, and commits once after the loop. The DAO writes each row with insertSql
 * and bindValues, which must agree on the same ten placeholder positions.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.BaseRepository;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.databind.NumericBooleanDeserializer;
import org.json.JSONArray;

/**
 * Active item
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveItem extends DbRecord {

    @JsonProperty("active_item_id")
    public String active_item_id;
    @JsonProperty("active_item_name")
    public String active_item_name;
    @JsonProperty("active_item_type")
    public String active_item_type;
    @JsonProperty("affiliate_id")
    public String affiliate_id;
    @JsonProperty("affiliate_sub_id")
    public String affiliate_sub_id;
    @JsonProperty("ancillary_type")
    public String ancillary_type;
    /**
     * Read through NumericBooleanDeserializer and stored in ZISACTIVE as 1 for true and 0 for
     * false.
     */
    @JsonProperty("is_active")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean is_active;
    @JsonProperty("provider_name")
    public String provider_name;

    /**
     * Not given its own table: TextUtils2.join turns the whole array into one value, which goes
     * into the ZDATA column.
     */
    @JsonProperty("subject_ids")
    public int[] subject_ids;

    /**
     * importActiveItems overwrites this with its voyageId argument, so on that path a voyage_id in
     * the JSON never reaches the database.
     */
    @JsonProperty("voyage_id")
    public int voyageId;

    /**
     * A null array skips the loop but still commits. The method returns true whenever it does not
     * throw. A parse or write failure on any element propagates before the commit runs.
     */
    public static boolean importActiveItems(DatabaseDao dao, JSONArray array, int voyageId) throws Exception {
        for (int pos = 0; array != null && pos < array.length(); pos++) {
            String json = array.optString(pos, "");
            ActiveItem activeItem = BaseRepository.getMapper().readValue(json, ActiveItem.class);
            activeItem.voyageId = voyageId;
            dao.updateRecord(activeItem, -1);
        }
        dao.commit();
        return true;
    }

    @Override
    public final String insertSql() {
        return " insert or replace into ZACTIVEITEM ( " +
            "ZIDMTRIP" +
            "   , " +
            "ZVOYAGEID" +
            "  , " +
            "ZACTIVEITEMNAME" +
            "   ,  " +
            "ZACTIVEITEMTYPE" +
            "   , " +
            "ZAFFILIATEID" +
            "  , " +
            "ZAFFILIATESUBID" +
            "  ,  " +
            "ZANCILLARYTYPE" +
            "   , " +
            "ZISACTIVE" +
            "   , " +
            "ZPROVIDERNAME" +
            "   ," +
            "ZDATA" +
            "    " +
            ") VALUES (?,?,?,?,?,?,?,?,?,?) ";
    }

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {

        // A row is bound only when both keys are usable. A blank id, a voyage id of zero or less,
        // or an id that parses to zero or less returns with no parameter bound.
        if (TextUtils2.isBlank(active_item_id)) {
            return;
        }
        if (voyageId <= 0) {
            return;
        }
        // A non-numeric id such as "abc" makes Integer.valueOf throw NumberFormatException, which
        // leaves the method.
        Integer id = Integer.valueOf(active_item_id);
        if (id <= 0) {
            return;
        }


        // Positions follow the column order in insertSql. The parsed id goes to ZIDMTRIP, the
        // voyage to ZVOYAGEID, and the eight remaining values fill positions 3 to 10.
        binder.bindInt(1, id);
        binder.bindInt(2, voyageId);
        binder.bindString(3, active_item_name);
        binder.bindString(4, active_item_type);
        binder.bindString(5, affiliate_id);
        binder.bindString(6, affiliate_sub_id);
        binder.bindString(7, ancillary_type);

        binder.bindInt(8, is_active ? 1 : 0);
        binder.bindString(9, provider_name);
        binder.bindString(10, TextUtils2.join(subject_ids));

    }
}
