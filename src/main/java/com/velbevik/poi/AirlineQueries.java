/*
 * Looks up airlines and maintains the link rows between airline records and destinations, all
 * through the shared DatabaseAccess. Search returns a raw cursor over the airline table. Insert
 * and delete work on a separate link table keyed by destination. Each method catches any
 * Throwable, logs it through ExceptionReporter and returns a fallback value instead of throwing.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

public final class AirlineQueries {
    /**
     * With blank keywords, only rows flagged ZRECENT = 1 come back, sorted by name. Otherwise
     * three queries are tagged filter 1, 2 and 3 and unioned: IATA codes starting with the
     * keywords, then names starting with them, then names containing them later on. The IATA
     * exclusions keep the groups apart; for "ai", code "AI" lands in group 1 and "Air X" in group
     * 2. Returns null after logging on failure, and the caller must close the cursor.
     */
    public static Cursor searchAirlines(DatabaseAccess db, String keywords) {
        try {
            if (TextUtils2.isBlank(keywords)) {
                return db.rawQuery("SELECT ZAIRLINECOMPANIES.zidmtrip as _id  , ZAIRLINECOMPANIES.ZIATA as IATA  , ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME  , ZAIRLINECOMPANIES.ZICAO  FROM ZAIRLINECOMPANIES  WHERE ZAIRLINECOMPANIES.ZRECENT = 1  order by  ZAIRLINECOMPANIES.zairline_name asc", null);
            }
            // the keywords end up inside SQL string literals, so quotes are escaped
            keywords = keywords.replace("'", "''");
            String sqlWithIata = "SELECT  ZAIRLINECOMPANIES.zidmtrip as _id, ZAIRLINECOMPANIES.ZIATA as IATA" + " , ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME" + ", ZAIRLINECOMPANIES.ZICAO" + " , 1 as filter  FROM ZAIRLINECOMPANIES  WHERE ZAIRLINECOMPANIES.ZIATA like '" + keywords + "%'" + "  order by  ZAIRLINECOMPANIES.ZIATA asc";
            String sqlWithAirline = "SELECT  ZAIRLINECOMPANIES.zidmtrip as _id, ZAIRLINECOMPANIES.ZIATA as IATA, ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME, ZAIRLINECOMPANIES.ZICAO, 2 as filter  FROM ZAIRLINECOMPANIES  WHERE ZAIRLINECOMPANIES.ZIATA not like '" + keywords + "%'" + "  AND ZAIRLINECOMPANIES.zairline_name like '" + keywords + "%'" + "  AND ZAIRLINECOMPANIES.zairline_name not like '%_" + keywords + "%'" + "  order by  ZAIRLINECOMPANIES.zairline_name asc";
            String startWithAirline = "SELECT  ZAIRLINECOMPANIES.zidmtrip as _id, ZAIRLINECOMPANIES.ZIATA as IATA" + " , ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME , ZAIRLINECOMPANIES.ZICAO, 3 as filter" + " FROM ZAIRLINECOMPANIES  WHERE ZAIRLINECOMPANIES.ZIATA not like '" + keywords + "%'" + "  AND ZAIRLINECOMPANIES.zairline_name like '%" + keywords + "%'" + "  AND ZAIRLINECOMPANIES.zairline_name not like '" + keywords + "%'" + "  order by  ZAIRLINECOMPANIES.zairline_name asc";
            // The inner ORDER BY clauses do not fix the order of the union, so the outer sort
            // repeats it. The filter column keeps the groups in sequence, and the CASE sorts group
            // 1 by IATA and groups 2 and 3 by airline name.
            String sqlWithAirline2 = "SELECT * FROM ( " + " SELECT * FROM ( " + sqlWithIata + " ) " + " union " + " SELECT * FROM ( " + sqlWithAirline + " ) " + " union " + " SELECT * FROM ( " + startWithAirline + ")) " + " order by  filter, CASE WHEN filter=1 THEN IATA else AIRLINE_NAME end ";
            return db.rawQuery(sqlWithAirline2, null);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }

    /**
     * Returns true only when insertRecord reports a row id above zero. An exception is logged and
     * yields false, and the values are cleared in either case.
     */
    public static boolean insertAirline(DatabaseAccess db, String url, int destinationId, String iata) {
        ContentValues ctv = new ContentValues();
        boolean response = false;
        try {
            ctv.put("ZDESTINATIONS", destinationId);
            ctv.put("zlanguage", iata);
            ctv.put("ZURL", url);
            response = (db.insertRecord("ZAIRLINECOMPANY", ctv) > 0L);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            ctv.clear();
        }
        return response;
    }

    /**
     * Removes link rows for every destination whose zvoyageid equals travelId, which is passed as
     * a bound parameter. The result is true in every case, and a failure is only logged.
     */
    public static boolean deleteAirlineLinks(int travelId, DatabaseAccess db) {
        try {
            db.deleteRows("ZAIRLINECOMPANY", "ZDESTINATIONS in (select z_pk from zdestinations where zvoyageid= ? ) ", new String[]{String.valueOf(travelId)});
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return true;
    }
}
