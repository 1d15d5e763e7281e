/*
 * Replaces the per-SKU lists of excluded POIs using a JSON map from SKU to an array of POI ids.
 * For each SKU, resetPoiVisibility first adjusts ZPOI.ZHIDDEN from the exclusion rows already
 * stored for that SKU and then deletes those rows. The new ids are then handed to the shared
 * IndexImporter, and one commit covers all SKUs.
 */
package com.velbevik.poi;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.entity.ExcludedPoi;
import com.velbevik.tools.ExceptionReporter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public final class ExcludedPoiSync {

  /**
   * Any failure, such as a non-numeric id making getInt throw, is logged and skips both the rest
   * of the loop and the final commit. A SKU whose value is not an array still has its old
   * exclusions reset but gets no new rows.
   */
  public static void importExclusions(JSONObject sku2poiIds, DatabaseAccess access) {
    try {
      Iterator<String> skuIterator = sku2poiIds.keys();
      IndexImporter importer = IndexImporter.getInstance(access.context);
      while (skuIterator.hasNext()) {
        String sku = skuIterator.next();
        // Must run before the new rows are saved, since it reads and then deletes this SKU's
        // ZEXCLUDEDPOI rows.
        resetPoiVisibility(sku, access);
        JSONArray poiIds = sku2poiIds.optJSONArray(sku);
        for (int i = 0; poiIds != null && i < poiIds.length(); i++) {
          final ExcludedPoi excluded = new ExcludedPoi();
          excluded.guideSku = sku;
          excluded.poiId = poiIds.getInt(i);
          importer.saveOptionally(excluded, false);
        }
      }
      importer.commit();
    } catch (Exception e) {
      ExceptionReporter.logException(e, false);
    }
  }

  private static void resetPoiVisibility(String ancillarySku, DatabaseAccess access) {
    // doubled quotes keep the SKU a plain SQL literal
    if (ancillarySku != null) {
      ancillarySku = ancillarySku.replace("'", "''");
    }
    String getHiddenIds =
        " select ZEXCLUDEDPOI.ZPOIID from ZEXCLUDEDPOI  where    ZEXCLUDEDPOI.ZGUIDESKU='"
            + ancillarySku + "' ";

    String showHiddenGuideCats = " AND zpoi.zcategory IN (" +
        "                SELECT zsubjectconfcategoryitem.ZCATEGORY" +
        "                  FROM ZGUIDE" +
        "                       LEFT JOIN" +
        "                       zsubjectconfcategoryitem ON zsubjectconfcategoryitem.zsubjectconf = zguide.zsubjectconf" +
        "                 WHERE ZGUIDE.zsku ='" + ancillarySku
        + "'" +
        "            ) ";
    // Un-hides active, hidden POIs in the stored exclusion list whose category belongs to the
    // guide's subject configuration.
    access.execSql(
        "update zpoi set zhidden=0 where  zpoi.zidmtrip in(" + getHiddenIds + ")  "
            + "AND ZPOI.ZISACTIVE = 1   AND zpoi.ZHIDDEN  = 1   "
            + showHiddenGuideCats);

    String hideCategoryPois =
        "update zpoi set zhidden=1 where  zpoi.zidmtrip in(" + getHiddenIds + ") " + " and " +
            "zpoi.zidmtrip>0 " + " AND ZPOI.ZISACTIVE = 1 " + " " +
            "AND ifnull(zpoi.ZHIDDEN, 0) != 1 " + " and zpoi.zcategory not in " + " " + "(" +
            "               SELECT zsubjectconfcategoryitem.ZCATEGORY" +
            "                FROM ZGUIDE" +
            "                     left join zsubjectconfcategoryitem on zsubjectconfcategoryitem.zsubjectconf=zguide.zsubjectconf" +
            "                WHERE" +
            "                ZGUIDE.zsku='" + ancillarySku + "' )";
    // Hides active, visible excluded POIs with a positive id whose category lies outside that
    // configuration.
    access.execSql(hideCategoryPois);
    try {
      // Only this delete has its own catch; an execSql failure reaches the caller's catch instead.
      access.deleteRows("ZEXCLUDEDPOI", "   ZEXCLUDEDPOI.ZGUIDESKU='" + ancillarySku + "' ", null);
    } catch (Exception e) {
      ExceptionReporter.logException(e, false);
    }
  }
}
