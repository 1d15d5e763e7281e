/*
 * Writes a user-created POI into ZPOI, extending Poi's binding with creation and update
 * timestamps. insertSql picks the column that identifies the row and uses it to carry over several
 * user-set columns from an existing row. bindColumns continues Poi's parameter binding and appends
 * the two timestamps.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.databind.ServerDateGmtApiSerializer;

public final class UserPoi extends Poi {

    @JsonProperty("created_at")
    @JsonDeserialize(using = ServerDateGmtApiSerializer.class)
    public long createdAt;
    @JsonProperty("updated_at")
    @JsonDeserialize(using = ServerDateGmtApiSerializer.class)
    public long updatedAt;

    @JsonProperty("description")
    public String description;

    @Override
    public final String insertSql() {
        // The row is identified by shareId when it is positive, else by a non-blank localId, else
        // by ZIDMTRIP. The chosen column sits at the 11th position of the column list.
        String uniqueKey;
        if (shareId > 0) {
            uniqueKey = "ZIDSHARE";
        } else if (!TextUtils2.isBlank(localId)) {
            uniqueKey = "ZIDLOCAL";
        } else {
            uniqueKey = "ZIDMTRIP";
        }
        String key = "insert or replace into ZPOI ( " +
            "ZFEATURED," +
            "ZDURATION," +
            "ZNUMBEROFROOMS," +
            "ZLATITUDE," +
            "ZMUNICIPALITY," +
            "ZRATING," +
            "ZBOOKINGID," +
            "ZSTREET," +
            "ZPOPULARITYRANK," +
            "ZHOUSENO," +
            uniqueKey + "," +
            "ZEMAIL," +
            "ZLONGITUDE," +
            "ZZIP," +
            "ZCITYAREA," +
            "ZNUMBEROFVOTES," +
            "ZPHONE," +
            "ZNAME," +
            "ZPRICERANGE," +
            "ZCATEGORY," +
            "ZHOMEPAGE," +
            "ZSUBJECT," +
            "ZCITY," +
            "ZADDRESS," +
            "ZALREADYSUGGESTED," +
            "ZFAVORITE," +
            "ZMANUALLYDELETEDFROMTRIP," +
            "ZUSERRATING," +
            "ZVISITED," +
            "ZISACTIVE," +
            "ZHIDDEN," +
            "ZPICTURE," +
            "ZSINLAT," +
            "ZSINLON " +
            "," +
            "ZCOSLAT " +
            "," +
            "ZCOSLON," +
            "ZNAME_NFD," +
            "ZREVIEWABLE " +
            "," +
            "ZISPRIVATE," +
            "ZUSERID," +
            "ZISTRACKING," +
            "ZISCRUISE " +
            "," +
            "ZSQUAREFOOTAGE " +
            "," +
            "ZCREATEDAT " +
            "," +
            "ZSHAREDAT " +
            ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";

        // With a positive subject it is bound directly. Otherwise the placeholder takes a category
        // id, and ZSUBJECT is read from that ZCATEGORY row.
        if (subject > 0) {
            key += ",?";
        } else {
            key += ",(SELECT ZSUBJECT FROM  ZCATEGORY WHERE ZIDMTRIP  = ?)";
        }

        // Since insert or replace swaps out a matching row, these subqueries read the user state
        // from the row with the same key. ZALREADYSUGGESTED and ZFAVORITE fall back to a bound
        // value, while the other three become null when no row matches. The query has 45 columns
        // and 47 placeholders.
        key += ",?,?," +
            "coalesce((SELECT ZALREADYSUGGESTED FROM ZPOI WHERE " + uniqueKey + "  = ?),?)," +
            "coalesce((SELECT ZFAVORITE FROM ZPOI WHERE " + uniqueKey + "  = ?),?)," +
            "(SELECT ZMANUALLYDELETEDFROMTRIP FROM ZPOI WHERE " + uniqueKey + "  = ?)," +
            "(SELECT ZUSERRATING FROM ZPOI WHERE " + uniqueKey + "  = ?)," +
            "(SELECT ZVISITED FROM ZPOI WHERE " + uniqueKey + "  = ?)," +
            "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        return key;
    }

    @Override
    protected final int bindColumns(ParamBinder binder, int transaction, int index) throws Exception {
        // Starts at the index returned by Poi.bindColumns, so the timestamps take the two
        // positions right after the parent's. The returned index points past them.
        int subIndex = super.bindColumns(binder, transaction, index);
        binder.bindLong(subIndex++, createdAt);
        binder.bindLong(subIndex++, updatedAt);
        return subIndex;
    }
}
