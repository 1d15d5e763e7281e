/*
 * Recomputes the active and hidden flags for one guide, identified by its sku, from the main
 * voyage's ZACTIVEITEM rows. deactivateForGuide runs in stages. It resets flags, reactivates the
 * listed ancillaries, subjects and article categories, turns off subjects whose ancillary stayed
 * inactive, and copies affiliate ids. It then shows or hides the guide's POIs per ancillary and
 * finally hides excluded POIs. Each stage reads flags written by the one before, so the order
 * matters. getSubjectIds reads the resulting subject flags for the guide.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;

import java.util.ArrayList;

public final class ActivationManager {
   /**
    * Returns true once every stage has run. Any Throwable is logged and returns false;
    * transactions already ended before the failure stay committed.
    */
   public static boolean deactivateForGuide(String sku, DatabaseAccess db) {
      // The raw sku goes to markMainCity, while the escaped copy is used in the SQL strings built
      // here.
      String safeSku = escapeSql(sku);

      try {
         db.beginTransaction();
         BoundingBox.markMainCity(sku, "city_area", db);
         BoundingBox.markMainCity(sku, "city", db);
         // Guide subjects are reset only when a main voyage exists, but ancillaries and article
         // categories are reset across the whole table.
         db.execSql("update zsubject set zisactive=0 where zisactive=1  and zsubject.zidmtrip in (select distinct ZSUBJECTCONFITEM.zsubject from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ifnull((select zidmtrip from zvoyage where zismain=1),-1) > 0  and  ZGUIDE.zsku='" + safeSku + "'  )");
         db.execSql("update zAncillary set zisactive=0 where zisactive=1 ");
         db.execSql("update ZArticleCategory set ZISACTIVE=0 where ZISACTIVE=1 ");
         db.setTransactionSuccessful();
         db.endTransaction();

         db.beginTransaction();
         // Only items flagged active for the first main voyage (LIMIT 1) are switched back on.
         db.execSql(" update ZANCILLARY set ZISACTIVE=1 WHERE ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='Ancillary' )");
         db.execSql(" update ZSUBJECT set ZISACTIVE=1 WHERE ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='Subject')");
         db.execSql("update ZArticleCategory set ZISACTIVE=1 WHERE ZIDMTRIP IN (select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN (select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='ArticleCategory')");
         db.setTransactionSuccessful();
         db.endTransaction();

         db.beginTransaction();
         // Relies on the ancillary flags just restored: a guide subject tied to an ancillary
         // (ZANCILLARY>0) that is not active is turned off.
         db.execSql("update ZSUBJECT set ZISACTIVE=0 WHERE ZISACTIVE=1 and ZANCILLARY>0  AND ZANCILLARY NOT IN ( SELECT ZIDMTRIP FROM ZANCILLARY where ZISACTIVE=1) and zsubject.zidmtrip in ( select distinct ZSUBJECTCONFITEM.zsubject from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF   left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ZGUIDE.zsku='" + safeSku + "'  )");
         db.setTransactionSuccessful();
         db.endTransaction();

         db.beginTransaction();
         // Overwrites both affiliate columns on every ancillary; an ancillary without a matching
         // main-voyage item gets null.
         db.execSql("update zancillary set ZAFFILIATE_ID=(select ZAFFILIATEID from zactiveitem where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) and zactiveitemtype='Ancillary' and zancillary.zidmtrip=zactiveitem.zidmtrip ), ZAFFILIATE_SUB_ID=(select ZAFFILIATESUBID from zactiveitem where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) and zactiveitemtype='Ancillary' and zancillary.zidmtrip=zactiveitem.zidmtrip  )");
         db.setTransactionSuccessful();
         db.endTransaction();

         try {
            // One row per ancillary whose source type belongs to the guide's source configuration,
            // with its current active flag.
            try (Cursor cursor = db.rawQuery(" SELECT  zancillary.zisactive , zancillary.zidmtrip FROM zancillary  LEFT JOIN ZSOURCECONFITEM ON ZSOURCECONFITEM.zsourcetype=zancillary.zsourcetype LEFT JOIN ZGUIDE ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF WHERE  zguide.zsku='" + safeSku + "' AND zancillary.zsourcetype>0 ", (String[]) null)) {
               db.beginTransaction();

               // show the guide's POIs of active ancillaries, hide those of inactive ones
               while (cursor != null && cursor.moveToNext()) {
                  boolean active = cursor.getInt(0) == 1;
                  String hiddenValue = "1";
                  // The update touches only POIs of active subjects whose hidden value differs
                  // from the target. For example, for inactive ancillary 42 it sets zhidden=1
                  // where zancillary.zidmtrip=42 and zhidden is 0, null or empty. For an active
                  // one it sets zhidden=0 where zhidden=1.
                  StringBuilder query = (new StringBuilder("update ZPOI set zhidden=")).append(active ? "0" : "1").append(" WHERE ZPOI.z_pk in ( SELECT distinct ZPOI.z_pk FROM zguide left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join zsubject on zsubject.zidmtrip=zpoi.zsubject  LEFT JOIN zsource ON (ZSOURCE.ZMODELTYPE='poi'  AND ZSOURCE.ZMODELID=ZPOI.zidmtrip)  LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype LEFT JOIN zancillary ON zancillary.zidmtrip=zsourcetype.zancillary LEFT JOIN ZSOURCECONFITEM ON ZSOURCECONFITEM.zsourcetype=zsourcetype.zidmtrip  WHERE  zguide.zsku='");
                  query = query.append(safeSku).append("' AND zsubject.zisactive=1  AND ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF  AND zancillary.zidmtrip=").append(cursor.getInt(1)).append(" AND  ( ZPOI.zhidden=");
                  if (!active) {
                     hiddenValue = "0 OR ifnull( ZPOI.zhidden , '') = '' ";
                  }

                  db.execSql(query.append(hiddenValue).append("))").toString());
               }
            }
         } catch (Exception e) {
            // An Exception is logged, and execution continues to the commit below. Any other
            // Throwable ends the transaction and is rethrown to the outer handler, which returns
            // false.
            ExceptionReporter.logException(e, false);
         } catch (Throwable e) {
            db.setTransactionSuccessful();
            db.endTransaction();
            throw e;
         }

         db.setTransactionSuccessful();
         db.endTransaction();
         // Runs after the POI pass and outside a transaction, so exclusions listed for this guide
         // override any POI just shown; only POIs with ZISACTIVE=1 are affected.
         db.execSql("update ZPOI set zhidden=1 WHERE ZISACTIVE=1  and ZPOI.zidmtrip in ( select ZEXCLUDEDPOI.ZPOIID from ZEXCLUDEDPOI  where  ZEXCLUDEDPOI.ZGUIDESKU='" + safeSku + "' ) ");
         return true;
      } catch (Throwable e) {
         ExceptionReporter.logException(e, false);
         return false;
      }
   }

   /**
    * The returned list is empty on error, or partial if the failure happens while reading.
    */
   public static ArrayList<Integer> getSubjectIds(DatabaseAccess db, String sku, boolean guideOnly) {
      ArrayList<Integer> subjectIds = new ArrayList<>();
      String safeSku = escapeSql(sku);
      Cursor cursor = null;

      try {
         if (guideOnly) {
            // Lists the active subjects of the guide's subject configuration.
            cursor = db.rawQuery(" select distinct ZSUBJECTCONFITEM.zsubject  from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ZGUIDE.zsku='" + safeSku + "' and zsubject.zisactive=1 ", (String[]) null);
         } else {
            // Lists subjects active for the main voyage that belong to the guide's configuration,
            // minus those named in the ZDATA of inactive Ancillary items.
            String activeItemsQuery = " SELECT ZSUBJECTCONFITEM.zsubject  FROM ZACTIVEITEM  LEFT JOIN zvoyage ON zvoyage.zismain=1  LEFT JOIN zguide ON zguide.zsku='" + safeSku + "'  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  AND ZSUBJECTCONFITEM.zsubject=ZACTIVEITEM.ZIDMTRIP  WHERE ZACTIVEITEM.ZVOYAGEID=zvoyage.zidmtrip  AND ZACTIVEITEM.ZISACTIVE=1  AND ZACTIVEITEM.ZACTIVEITEMTYPE='Subject'  AND ZSUBJECTCONFITEM.zsubject not in  ( SELECT ZACTIVEITEM.ZDATA  FROM ZACTIVEITEM  WHERE ifnull(ZACTIVEITEM.ZDATA,'')!=''  AND ZVOYAGEID =zvoyage.zidmtrip  AND ZISACTIVE=0  AND ZACTIVEITEMTYPE='Ancillary')";
            String noMainVoyageQuery = " select distinct ZSUBJECTCONFITEM.zsubject  from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where  ifnull((select zidmtrip from zvoyage where zismain=1),-1) ==-1 and ZGUIDE.zsku='" + safeSku + "' and zsubject.zisactive=1 ";
            // The second query contributes only when no main voyage exists. UNION also removes
            // duplicate ids.
            cursor = db.rawQuery(activeItemsQuery + " union " + noMainVoyageQuery, (String[]) null);
         }

         while (cursor != null && cursor.moveToNext()) {
            subjectIds.add(cursor.getInt(0));
         }
      } catch (Exception e) {
         ExceptionReporter.logException(e, false);
      } finally {
         CommonUtils.closeCursor(cursor);
      }

      return subjectIds;
   }

   // doubles single quotes so the value can sit inside a quoted SQL literal
   private static String escapeSql(String value) {
      return value == null ? null : value.replace("'", "''");
   }
}
