/*
 * Loads the active guide's settings with one SQL query and copies the single result row into a
 * GuideConfig. The query prefers the selected guide over the app guide and resolves the user and
 * default languages. It also checks for named stations and streets, counts POIs with pictures, and
 * packs two currency rows into delimited strings that CurrencyInfo.parseCurrency turns into
 * objects. Several fields get defaults when the database leaves them empty. load returns null when
 * no guide row exists or anything throws, so callers must handle null.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TripHelper;

import java.util.Locale;

public final class GuideConfig {

    /**
     * Set to true on every instance that load returns; a default-constructed instance leaves it
     * false.
     */
    public boolean active;
    public boolean hasCityFilter;
    public int pictureCount;
    public boolean hasStationNames;
    public boolean hasStreetNames;
    /**
     * Distance read from the guide; load replaces zero or below with 1000.
     */
    public int arMaxDistance;
    public boolean hasCityAreaFilter;
    public boolean hasGenius;
    public String defaultLanguage;
    public String userLanguage;
    /**
     * Currency matching the user's stored currency setting, or USD when that code has no row.
     */
    public CurrencyInfo localCurrency;
    /**
     * Currency linked to a city of the guide whose region type has the sku city.
     */
    public CurrencyInfo dbCurrency;


    /**
     * The cursor is closed in the finally block on every path, including after a thrown error.
     */
    public static GuideConfig load(final DatabaseAccess da) {
        Cursor c = null;
        try {

            // Subquery for LOCAL_CURRENCY: it joins name, long name, symbol, rate and id with the
            // ---###--- separator, so one text column carries all five values.
            StringBuilder cur = new StringBuilder(" (SELECT ");

            cur.append(" zcurrency.zname || '" + "---###---" + "' ");
            cur.append(" || zcurrency.zlongname || '" + "---###---" + "' ");
            cur.append(" || zcurrency.zsymbol || '" + "---###---" + "' ");
            cur.append(" || zcurrency.zrate || '" + "---###---" + "' ");
            // The WHERE clause below keeps the stored code and USD. Sorting on the case key in
            // descending order puts the non-USD row first, so with the setting EUR and both rows
            // present, EUR wins and USD is only the fallback.
            cur.append(" || zcurrency.zidmtrip FROM zcurrency ");
            // The stored currency code is embedded as an SQL literal, so quotes are escaped
            cur.append(" WHERE  zcurrency.zname='"
                    + String.valueOf(AppSettings.getInstance(da.context).getString("currencyKey", TripHelper.getCurrencyForLocale(Locale.getDefault()).getCurrencyCode())).replace("'", "''")
                    + "' or zcurrency.zname='USD' order by case when  zcurrency.zname='USD' then 0 else 1 end desc  LIMIT 1) as  LOCAL_CURRENCY");


            // Each scalar subquery fills one named column that is read back below. DEFAULT_LANG is
            // the first non-empty code of any language configuration item flagged as default.
            // PICTURE_COUNT counts POIs of the joined city that have a non-empty picture.
            // HAS_ST_NAME and HAS_STR_NAME return one matching key or null.
            String query = new StringBuilder(" SELECT  ")
                    .append(" LANGUAGE.ZCODE AS USER_NEW_LANGUAGE, ")
                    .append(" ( SELECT Z_pk FROM ZSTATIONNAME LEFT JOIN zcity ON zcity.zidmtrip=ZSTATIONNAME.zcity ")
                    .append(" WHERE  zguide.zidmtrip=zcity.zguide  ")
                    .append(" AND ifnull(ZSTATIONNAME. zname , '') != ''  LIMIT 1 ) AS HAS_ST_NAME , ( ")

                    .append(" SELECT ZKEY FROM ZSTREETNAME  ")
                    .append(" LEFT JOIN zcity ON zcity.zidmtrip=ZSTREETNAME.zcity  ")
                    .append(" WHERE  ZSTREETNAME.zcity=zguide.zsku  AND ifnull( ZSTREETNAME.zname , '') != ''  LIMIT 1 ) AS HAS_STR_NAME , ")

                    .append(" zguide.ZHASCITYAREAFILTER AS HASCITYAREAFILTER ,zguide.ZHASCITYFILTER AS HASCITYFILTER,")
                    .append("zguide.ZAR_MAX_DISTANCE AS AR_MAX_DISTANCE ,zguide.ZHASGENIUS AS HASGENIUS,")
                    .append("(select count(ZPOI.zidmtrip) ")
                    .append("FROM ZPOI ")
                    .append("WHERE  zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.zpicture,'')!='' ) AS PICTURE_COUNT ")
                    .append(",zguide.zname AS zguide_zname ").append(",zguide.ZSKU AS zguide_sku ")
                    .append(", ").append(" (  SELECT LANGUAGEDEFAULT.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ")
                    .append(" where  ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ifnull(LANGUAGEDEFAULT.zcode,'')!='' limit 1 ) ")
                    .append(" as DEFAULT_LANG ").append(",").append(cur)
                    .append(", (SELECT ")
                    .append(" zcurrency.zname || '" + "---###---" + "' ")
                    .append(" || zcurrency.zlongname || '" + "---###---" + "' ")
                    .append(" || zcurrency.zsymbol || '" + "---###---" + "' ")
                    .append(" || zcurrency.zrate || '" + "---###---" + "' || zcurrency.zidmtrip ")
                    .append("FROM zregiontype ")
                    .append("LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype  ")
                    .append("LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency WHERE  zregiontype.zsku='city' ")
                    .append("  LIMIT 1  ) as  DB_CURRENCY ")



                    // From
                    .append("FROM zguide ")
                    // Getting City
                    .append(" left join ZCITY CITY on CITY.zguide=zguide.zidmtrip ")
                    // Getting default language
                    .append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  ")
                    .append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  ")
                    .append(" or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( ")
                    .append(" select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM ")
                    .append(" where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  ")
                    .append(" and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF ")
                    .append(" from zguide ")
                    .append(" where  zguide.zguidetype = 'app' ")
                    .append(" limit 1 ")
                    .append(" ) ")
                    .append(" limit 1 )")

                    // Getting user language, falling back to the default language
                    .append(" left join ZLANGUAGE LANGUAGE on case when  ")
                    .append(" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ")
                    .append(" ( ").append("SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM ")
                    .append("LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE ")
                    .append(" WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) ")
                    .append(" LIMIT 1 ) ")
                    .append(" ==1 ").append(" then LANGUAGE.ZUSERLANGUAGE =1 ")
                    .append(" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP ")
                    .append("end ")

                    // FOR GUIDE
                    .append(" WHERE ")
                    .append(" zguide.zisselected=1 ")
                    .append(" or zguide.zguidetype='app' ")
                    .append(" order by  case when zguide.zguidetype = 'app' then 0 else 1 end desc ")
                    .append(" limit 1").toString();


            // The closing clauses keep the selected guide and the app guide. The descending case
            // key puts the non-app guide first, so a selected guide beats the app guide, and LIMIT
            // 1 returns a single row.
            c = da.rawQuery(query, null);

            // Without a first row the method falls through and returns null after the cursor is
            // closed.
            if (c != null && c.moveToFirst()) {
                GuideConfig gc = new GuideConfig();
                // USER_NEW_LANGUAGE comes from the LANGUAGE join. It is the language flagged as
                // the user's when that code belongs to the guide's language configuration,
                // otherwise the guide's default language. When the configuration item names no
                // language, the app guide's default is used.
                gc.userLanguage = c.getString(c.getColumnIndex("USER_NEW_LANGUAGE"));
                gc.active = true;

                gc.hasCityAreaFilter = c.getInt(c.getColumnIndex("HASCITYAREAFILTER")) == 1;
                // The station flag comes from HAS_ST_NAME, the key of the first named station row. A
                // matching row gives a positive key. The street flag is set when HAS_STR_NAME found a row.
                gc.hasStationNames = c.getInt(c.getColumnIndex("HAS_ST_NAME")) > 0;
                gc.hasStreetNames = !c.isNull(c.getColumnIndex("HAS_STR_NAME"));
                gc.arMaxDistance = c.getInt(c.getColumnIndex("AR_MAX_DISTANCE"));
                // A zero or negative distance becomes 1000.
                if (gc.arMaxDistance <= 0)
                    gc.arMaxDistance = 1000;

                gc.hasGenius = c.getInt(c.getColumnIndex("HASGENIUS")) == 1;
                gc.pictureCount = c.getInt(c.getColumnIndex("PICTURE_COUNT"));
                // The city filter is also on whenever the area filter is on, even if HASCITYFILTER
                // is 0.
                gc.hasCityFilter = gc.hasCityAreaFilter || c.getInt(c.getColumnIndex("HASCITYFILTER")) == 1;
                gc.defaultLanguage = c.getString(c.getColumnIndex("DEFAULT_LANG"));
                // An empty or missing default language code falls back to en.
                if (CommonUtils.isEmpty(gc.defaultLanguage))
                    gc.defaultLanguage = "en";

                // Both currency columns hold the delimited text built by the subqueries, or null
                // when no row matched; splitting is left to CurrencyInfo.
                String splitLocal = c.getString(c.getColumnIndex("LOCAL_CURRENCY"));
                gc.localCurrency = CurrencyInfo.parseCurrency(splitLocal);

                splitLocal = c.getString(c.getColumnIndex("DB_CURRENCY"));
                gc.dbCurrency = CurrencyInfo.parseCurrency(splitLocal);

                return gc;
            }

        } catch (Throwable e) {
            // Any Throwable is logged without being rethrown, and load then returns null.
            ExceptionReporter.logException(e, false);

        } finally {
            CommonUtils.closeCursor(c);
        }
        return null;
    }
}
