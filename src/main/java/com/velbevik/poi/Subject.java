/*
 * Reads and updates subject data of the selected guide (zguide.zisselected=1), turning rows into
 * Subject objects, GuideItem lists, ItemInfo entries and TripMeta records, or returning raw
 * cursors that the caller must close. Apart from equals all methods are static, and most take a
 * DatabaseAccess whose context gives the language code used to prefer translated names. Most catch
 * failures, log them through ExceptionReporter and return an empty list, null, false or -1.
 * buildGuideItems is the main path: one query lists candidate screen items, and per-row checks
 * through the private helpers decide which become entries.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.util.DateUtil;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.Symbols;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.item.ItemInfo;
import com.velbevik.view.guide.model.GuideItem;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Plain holder for one subject, filled field by field by the static loaders below; the fields are
 * public and set directly, with no constructor logic.
 */
public class Subject {
    /**
     * Subject id (zidmtrip); equals compares only this field.
     */
    public int id;
    public String name;
    public String symbol;
    /**
     * Most loaders here leave color at 0 and put the parsed subject colour into textColor;
     * loadSubject and loadAccommodation fill both fields.
     */
    public int color;
    public int textColor;
    public int extra;
    public int unusedCount;
    /**
     * Set only by loadSubjects; every other loader leaves it false.
     */
    public boolean hasFavorite = false;

    /**
     * Lists the subjects linked to accommodation period types of the selected guide's period
     * configuration, sorted by translated name with the base name as fallback. The subject colour
     * is parsed with CommonUtils.parseColorOr into textColor with 0 as fallback, while color stays
     * 0. The has_fav subquery does not refer to the row's subject, so every subject in the result
     * carries the same hasFavorite value: whether the selected guide holds any active, visible
     * favourite POI. On failure the subjects read before the error stay in the returned list,
     * which is never null.
     */
    public static ArrayList<Subject> loadSubjects(final DatabaseAccess databaseAccess) {
        final ArrayList<Subject> result = new ArrayList<Subject>();
        // Columns are read by position below: 0 name, 1 colour, 2 symbol, 3 id, 4 has_fav.
        // Reordering the SELECT list means changing those indexes too.
        try (Cursor cursor = databaseAccess.rawQuery("SELECT " + PoiQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname") + " as zsubject_zname  , ZSUBJECT.ZCOLOR , ZSUBJECT.ZSYMBOL , ZSUBJECT.ZIDMTRIP  , ( SELECT ZPOI.z_pk FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE  zguide.zisselected=1  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 and ZPOI.zfavorite=1 LIMIT 1) as has_fav  from ZGUIDE  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip= ZPERIODTYPECONFITEM.zperiodtype  LEFT JOIN ZPERIODTYPESUBJECT ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype  LEFT JOIN zsubject ON zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject " + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context)) + " WHERE  zguide.zisselected=1    AND zperiodtype.zisaccommodation=1  order by  zsubject_zname asc ", null)) {
            // Testing the cursor for null inside the loop condition makes a null cursor end the
            // loop at once, giving an empty list.
            while (cursor != null && cursor.moveToNext()) {
                final Subject subject = new Subject();
                subject.name = cursor.getString(0);
                subject.color = 0;
                subject.textColor = CommonUtils.parseColorOr(cursor.getString(1), 0);
                subject.symbol = cursor.getString(2);
                subject.id = cursor.getInt(3);
                subject.hasFavorite = (cursor.getInt(4) > 0);
                result.add(subject);
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        return result;
    }

    /**
     * Returns TRUE only when the selected guide's screen configuration holds at least one item
     * whose subject is active and not of type 'event' and whose screen item id, the first column,
     * is positive. No row, a null cursor or any exception gives FALSE, so the boxed result is
     * never null. The cursor is closed in finally on every path, including the early return.
     */
    public static Boolean hasNonEventItems(final DatabaseAccess databaseAccess) {
        try {
            final Cursor rawQuery = databaseAccess.rawQuery(" SELECT ZGUIDESCREENITEM.zidmtrip FROM ZGUIDESCREENITEM  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject  left join zguide on zguide.zisselected=1  WHERE  ZGUIDESCREENITEM.ZSCREENITEMCONF= zguide.ZSCREENITEMCONF  AND (ZSubject.ztype != 'event' )  AND zsubject.zisactive=1  LIMIT 1 ", null);
            try {
                Boolean b = Boolean.FALSE;
                if (rawQuery != null && rawQuery.moveToFirst()) {
                    b = (rawQuery.getInt(0) > 0);
                }
                return b;
            }
            finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return Boolean.FALSE;
        }
    }

    /**
     * Builds the guide home screen list. One query returns a row per configured screen item of the
     * selected guide, already filtered to rows backed by content and sorted by section, then
     * position. The loop sorts each row into a branch by its ancillary URL, runs extra existence
     * checks, and creates a GuideItem with a view type, title, colours and icon. Items are added
     * through select or insertAfter, each returning the item that becomes lastValidItem for the
     * next call, and GuideItem.deselect runs once after the loop. Returns null only when the query
     * itself fails.
     */
    public static ArrayList<GuideItem> buildGuideItems(final DatabaseAccess databaseAccess) {
        final Context context = databaseAccess.context;
        final String languageCode = AppSettings.getLanguageCode(databaseAccess.context);
        // SQL expression for IS_VALID_SUBJECT_TYPE. For ancillary URLs carrying a subjects?type=
        // link, substr(zancillary.zurl, 23) takes the text after that 22-character prefix (SQLite
        // substr counts from 1), so a URL ending in type=museum gives museum. The expression
        // yields the id of an active subject of that type that has either an active visible POI in
        // a guide city or an article with non-empty description HTML in the current language;
        // every other row gets -2. The language code is pasted into the text three times.
        final String s = "case when  zguidescreenitem.zancillary>0 and zancillary.zurl like 'mtrip://subjects?type=%' then (SELECT ZSubject.zidmtrip    FROM zsubject                        LEFT JOIN        ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN        zpoi ON zpoi.zcity = city.zidmtrip          LEFT JOIN        ZTRANSLATION SUBJECTTRANSLATION ON SUBJECTTRANSLATION.ZMODELTYPE = 'subject' AND                                            SUBJECTTRANSLATION.zlanguage = '"
                + languageCode
                + "' AND                                            zsubject.zidmtrip = SUBJECTTRANSLATION.ZMODELID  WHERE zsubject.zisactive = 1 AND         zsubject.ztype =  substr(zancillary.zurl,  23) AND           zpoi.zsubject = zsubject.zidmtrip AND         ZPOI.ZISACTIVE = 1 AND         ifnull(zpoi.ZHIDDEN, 0) != 1 UNION SELECT ZSubject.zidmtrip     FROM zsubject                LEFT JOIN        ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN        ZARTICLE ON zarticle.zguide = zguide.zidmtrip          LEFT JOIN        ZTRANSLATION SUBJECTTRANSLATION ON SUBJECTTRANSLATION.ZMODELTYPE = 'subject' AND                                            SUBJECTTRANSLATION.zlanguage =  '"
                + languageCode
                + "' AND                                            zsubject.zidmtrip = SUBJECTTRANSLATION.ZMODELID        LEFT JOIN        ZDESCRIPTION ON zdescription.zarticle = zarticle.zidmtrip AND                         zdescription.zlanguage =  '"
                + languageCode
                + "' WHERE zsubject.zisactive = 1 AND         zsubject.ztype = substr(zancillary.zurl,  23) AND               ZARTICLE.zsubject = zsubject.zidmtrip AND         ( (              SELECT ZPOI.z_pk                FROM ZPOI               WHERE ZPOI.zsubject =   ZSubject.zidmtrip AND                      zpoi.zcity = city.zidmtrip AND                      ZPOI.ZISACTIVE = 1 AND                      ifnull(zpoi.ZHIDDEN, 0) != 1               LIMIT 1          ) >        0 OR           (              SELECT zdescription.ZTEXTHTML                FROM zarticle               WHERE zguide.zidmtrip = zarticle.zguide AND                      zarticle.zsubject =   ZSubject.zidmtrip AND                      ifnull(zdescription.ZTEXTHTML, '') != ''               LIMIT 1          ) !=       '')  limit 1 )  else -2 end";
        // A positive share id widens the agency-name lookup below to group rows owned by that
        // user; zero or a negative value leaves only the group-id match.
        final int shareId = AppSettings.getShareId(context);
        // HAS_SUBJECT is filled only for the add_place URL: the id of some active subject among
        // screen items whose type is outside the listed exclusions, else NULL. ZCOUNTRY_INFO is
        // filled only for the four country-info URLs: the JSON data of the country info attached
        // to the guide city's parent region, in the language flagged as the user language, falling
        // back through coalesce to the English row.
        final StringBuilder sb = new StringBuilder(" SELECT  CASE WHEN   zguidescreenitem.zancillary > 0  AND ZANCILLARY.ZURL='mtrip://specific/add_place' THEN (  SELECT zsubject.zidmtrip  FROM ZGUIDESCREENITEM  LEFT JOIN ZSUBJECT ON zsubject.zidmtrip = zguidescreenitem.zsubject  LEFT JOIN ZCITY CITY ON zguide.zidmtrip = CITY.zguide  WHERE  zsubject.zisactive = 1  AND (ZSubject.ztype != 'event' AND ZSubject.ztype != 'coupon' AND ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'activity' AND ZSubject.ztype != 'tour' AND ZSubject.ztype != 'practical_info' AND ZSubject.ztype != 'free_text' ) LIMIT 1  )  END AS HAS_SUBJECT, ZSubject.zidmtrip  AS  ZSUBJECT_ZIDMTRIP,CASE WHEN zguidescreenitem.zancillary > 0 AND  (                 ZANCILLARY.ZURL = 'mtrip://country_infos/vaccination_health'    OR              ZANCILLARY.ZURL = 'mtrip://country_infos/water'        OR ZANCILLARY.ZURL = 'mtrip://country_infos/electricity'        OR ZANCILLARY.ZURL = 'mtrip://country_infos/phone_emergencies' ) THEN (           coalesce(( SELECT zcountryinfo.zdata                  FROM ZCITY                        LEFT JOIN                       zcountryinfo   ON ZCITY.ZPARENTREGION = zcountryinfo.zcity                 WHERE   zguide.zidmtrip = ZCITY.zguide  and zcountryinfo.zlanguageid=(select ZLANGUAGE.zidmtrip from ZLANGUAGE where ZLANGUAGE.ZUSERLANGUAGE=1 limit 1)                 LIMIT 1) ,(     SELECT zcountryinfo.zdata                  FROM ZCITY                                                LEFT JOIN                       zcountryinfo   ON ZCITY.ZPARENTREGION = zcountryinfo.zcity                 WHERE   zguide.zidmtrip = ZCITY.zguide and zcountryinfo.zlanguageid=(select ZLANGUAGE.zidmtrip from ZLANGUAGE where ZLANGUAGE.zcode='en' limit 1)                 LIMIT 1)))        END AS  ZCOUNTRY_INFO");
        // Colour, symbol, type and translated name all follow the same priority: subject first,
        // then article category, then ancillary, chosen by which foreign key is positive. Article
        // categories and ancillaries report the fixed types 'Article' and 'Ancillary'. zhastour
        // holds an active visible POI of an active tour subject in the selected guide and is read
        // only by the top_tours branch.
        sb.append(", CASE WHEN zguidescreenitem.ZSUBJECT>0  THEN zsubject.zcolor  ELSE CASE WHEN zguidescreenitem.zarticlecategory>0  THEN ZARTICLECATEGORY.zcolor  ELSE CASE WHEN zguidescreenitem.zancillary>0  THEN zancillary.zcolor END  END  END AS ZA_MAINCOLOR, CASE WHEN zguidescreenitem.ZSUBJECT>0 THEN ZSubject.zsymbol ELSE CASE WHEN zguidescreenitem.zarticlecategory>0 THEN ZARTICLECATEGORY.zsymbol ELSE CASE WHEN zguidescreenitem.zancillary>0 THEN zancillary.zsymbol END END END AS ZSYMBOL, CASE WHEN zguidescreenitem.ZSUBJECT>0 THEN ZSubject.ZTYPE ELSE CASE WHEN zguidescreenitem.zarticlecategory>0 THEN 'Article' ELSE CASE WHEN zguidescreenitem.zancillary>0 THEN 'Ancillary' END  END  END AS ZTYPE, CASE WHEN zguidescreenitem.ZSUBJECT>0 THEN ")
                .append(PoiQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname"))
                .append(" ELSE CASE WHEN zguidescreenitem.zarticlecategory>0 THEN ")
                .append(PoiQueries.coalesceTwo("ARTICLECATEGORYTRANSLATION.ZNAME", "ZARTICLECATEGORY.zname"))
                .append(" ELSE CASE WHEN zguidescreenitem.zancillary>0 THEN ")
                .append(PoiQueries.coalesceTwo("ANCILLARYTRANSLATION.ZNAME", "ZANCILLARY.zname"))
                .append(" END  END  END AS ZSUBJECT_TRANSLATION,ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC,ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY,ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY, CASE WHEN ZGUIDESCREENITEM.ZANCILLARY>0 THEN ZANCILLARY.ZURL  ELSE '' END AS ZGUIDESCREENITEM_URL , (select ZPOI.z_pk FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE  zguide.zisselected=1  AND zsubject.ztype='tour' AND zsubject.zisactive=1 AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1) AS zhastour , ZSUBJECT.ZNAME AS ZNAME, ( select ZGROUPINFO.ZNAME from zgroupinfo  where  (zgroupinfo.zgroupid>0 and zgroupinfo.zgroupid=(select zvoyage.ZGROUPID from zvoyage where zismain=1 limit 1))");
        // ZG_AGENCY_NAME takes one group name matching the main voyage's positive group id, or the
        // share user when one is set. Sorting by ifnull(zuser,-1) ascending puts rows without a
        // user first, so a null-user row (-1) wins over a row whose user is 57.
        sb.append((shareId > 0) ? (" or zgroupinfo.zuser=" + shareId) : "")
                .append(" order by ifnull(zgroupinfo.zuser,-1) ASC limit 1 ) as ZG_AGENCY_NAME, (").append(s)
                .append(") as IS_VALID_SUBJECT_TYPE, zGUIDESCREENITEM.zsection as GUIDESCREENITEM_SECTION FROM ZGUIDESCREENITEM  LEFT JOIN ZGUIDE ON ZGUIDESCREENITEM.ZSCREENITEMCONF= zguide.ZSCREENITEMCONF  LEFT JOIN ZSUBJECT ON zsubject.zidmtrip=zguidescreenitem.zsubject  LEFT JOIN ZTRANSLATION ARTICLECATEGORYTRANSLATION ON ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category'  AND ARTICLECATEGORYTRANSLATION.zlanguage= '")
                .append(languageCode).append("' AND ZGUIDESCREENITEM.zarticlecategory=ARTICLECATEGORYTRANSLATION.ZMODELID ")
                .append(SqlFragments.subjectTranslationJoin("ZSubject.zidmtrip", languageCode))
                .append(" LEFT JOIN ZTRANSLATION ANCILLARYTRANSLATION ON ANCILLARYTRANSLATION.ZMODELTYPE='ancillary'  AND ANCILLARYTRANSLATION.zlanguage= '")
                .append(languageCode)
                .append("' AND ZGUIDESCREENITEM.ZANCILLARY=ANCILLARYTRANSLATION.ZMODELID  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=zguidescreenitem.zarticlecategory  LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.zidmtrip  LEFT JOIN ZANCILLARY ANCILLARYSUBJECT ON ZSUBJECT.ZANCILLARY=ANCILLARYSUBJECT.zidmtrip ")
                .append(SqlFragments.subjectConfItemJoin("zsubject.zidmtrip"))
                .append(" AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  WHERE  ZGUIDE.ZISSELECTED=1 AND (ZSubject.ztype != 'advertising' OR zsubject.ztype is null) AND (ANCILLARYSUBJECT.zisactive=1 AND zsubject.zancillary>0  OR zsubject.zancillary is null OR zsubject.zancillary<1)   AND (  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (select ZPOI.z_pk FROM zpoi LEFT JOIN zregiontype countryregiontype ON countryregiontype.zsku ='city' LEFT JOIN ZCITY CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip    AND   countryregiontype.zidmtrip = cityguide.zregiontype  LEFT JOIN ZCITY CITYAREA ON  CITYAREA.zparentregion=CITYGUIDE.zidmtrip    WHERE CITYAREA.zidmtrip = zpoi.zcityarea  AND ZPOI.zcity = CITYGUIDE.zidmtrip    AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject=zsubject.zidmtrip AND zsubject.zisactive=1 AND (CITYAREA.zismain=1 OR ZPOI.ZCITYAREA<1 OR ZPOI.ZCITYAREA is null) LIMIT 1  )>0 ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (  SELECT ZPOI.z_pk   FROM zpoi  LEFT JOIN ZCITY USERCITY ON USERCITY.zismain = 1  WHERE  USERCITY.zidmtrip>0  AND ZPOI.zisactive = 1  AND ifnull(zpoi.ZHIDDEN, 0) != 1  AND  ((  ZPOI.zsubject = zsubject.zidmtrip  AND zsubject.zisactive = 1  AND (ZPOI.zcity = USERCITY.zidmtrip   OR ZPOI.ZCITY < 1 OR ZPOI.ZCITY IS NULL ) ) )  LIMIT 1  )>0 ELSE (select z_pk FROM zpoi  LEFT JOIN ZCITY CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip  WHERE ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zsubject=zsubject.zidmtrip AND zsubject.zisactive=1 LIMIT 1 ) >0 END  END )  OR ifnull( ZGUIDESCREENITEM_ZSPECIFIC , '') != '' OR ZGUIDESCREENITEM_ZARTICLECATEGORY>0 and (select  ZARTICLECATEGORYCONFITEM.zidmtrip from ZARTICLECATEGORYCONFITEM where ZARTICLECATEGORYCONF =zguide.ZARTICLECATEGORYCONF and ZARTICLECATEGORYCONFITEM.ZARTICLECATEGORY = ZGUIDESCREENITEM.ZARTICLECATEGORY)>0 OR (ZGUIDESCREENITEM_ZANCILLARY>0 AND ZANCILLARY.zisactive=1 ) )  ORDER BY  zGUIDESCREENITEM.zsection asc,zGUIDESCREENITEM.ZPOSITION asc ");
        final ArrayList<GuideItem> list = new ArrayList<GuideItem>();
        // Rows survive the WHERE clause when the guide is selected, the subject is not
        // advertising, any ancillary attached to the subject is active, and one of these holds:
        // the subject has an active visible POI under the guide's filter mode (main city area,
        // main user city, or any guide city), the item has a non-empty specific value, its article
        // category appears in the guide's article-category configuration, or its own ancillary is
        // active.
        try (final Cursor rawQuery = databaseAccess.rawQuery(sb.toString(), (String[])null)) {
            // Theme text colour from resources, used whenever a row's parsed main colour is 0.
            final int color = ContextCompat.getColor(context, R.color.guideTextColor);
            // Read once before the loop; decides whether an upgrade row adds an item.
            final boolean categoryPoiTranslated = AppSettings2.isCategoryPoiTranslated(context);
            // lastValidItem threads through every select and insertAfter call and is replaced by
            // each call's return value, so the row order from the query decides placement.
            GuideItem lastValidItem = null;
            // An empty result skips the loop, but deselect still runs and the empty list is
            // returned.
            if (rawQuery != null && rawQuery.getCount() > 0) {
                while (rawQuery.moveToNext()) {
                    // Per-row try: a parse error such as a bad colour string, a non-numeric id in
                    // a URL or a null title is logged, only this row is dropped, and the loop
                    // moves on.
                    try {
                        final int section = DatabaseAccess.getIntColumn(rawQuery, "GUIDESCREENITEM_SECTION");
                        final String mainColor = DatabaseAccess.getString(rawQuery, "ZA_MAINCOLOR");
                        final String countryInfo = DatabaseAccess.getString(rawQuery, "ZCOUNTRY_INFO");
                        int parseColor;
                        if (TextUtils2.isBlank(mainColor)) {
                            parseColor = 0;
                        }
                        else {
                            // Colours may be stored with or without '#': 'ff8800' becomes
                            // '#ff8800'. A parsed value of exactly 0, as from '#00000000', is
                            // handled the same as a missing colour below.
                            parseColor = Color.parseColor(mainColor.startsWith("#") ? mainColor : "#" + mainColor);
                        }
                        String iconText = DatabaseAccess.getString(rawQuery, "ZSYMBOL");
                        final int subjectId = DatabaseAccess.getIntColumn(rawQuery, "ZSUBJECT_ZIDMTRIP");
                        final String type = DatabaseAccess.getString(rawQuery, "ZTYPE");
                        final String specific = DatabaseAccess.getString(rawQuery, "ZGUIDESCREENITEM_ZSPECIFIC");
                        final int articleCategoryId = DatabaseAccess.getIntColumn(rawQuery, "ZGUIDESCREENITEM_ZARTICLECATEGORY");
                        final int ancillaryId = DatabaseAccess.getIntColumn(rawQuery, "ZGUIDESCREENITEM_ZANCILLARY");
                        final String url = DatabaseAccess.getString(rawQuery, "ZGUIDESCREENITEM_URL");
                        final String title = DatabaseAccess.getString(rawQuery, "ZSUBJECT_TRANSLATION");
                        int textColor = parseColor;
                        // textColor falls back to the theme colour, while parseColor keeps 0 so
                        // that flag can still show that no colour was set.
                        if (parseColor == 0) {
                            textColor = color;
                        }
                        // Items without an ancillary URL: article categories or subjects
                        if (TextUtils2.isBlank(url)) {
                            // Rows with a blank URL but a positive ancillary id produce nothing
                            // and reach the continue below.
                            if (ancillaryId <= 0) {
                                if (articleCategoryId > 0) {
                                    // A category is shown only if it has an article in the guide's
                                    // city or listCategoryArticles returns any article.
                                    if (findArticleIdInCategory(articleCategoryId, databaseAccess) > 0 || Article.listCategoryArticles(databaseAccess, String.valueOf(articleCategoryId), true, false).size() > 0) {
                                        // With a symbol the item uses view type 15 and the theme
                                        // text colour; without one it uses view type 14, the
                                        // fallback text colour and a glyph chosen by category id.
                                        if (!TextUtils2.isBlank(iconText)) {
                                            final GuideItem guideItem = new GuideItem();
                                            guideItem.lastUpdate = title;
                                            guideItem.flag = parseColor;
                                            guideItem.viewType = 15;
                                            guideItem.textColor = color;
                                            guideItem.iconText = iconText;
                                            guideItem.groupId = articleCategoryId;
                                            lastValidItem = guideItem.select(list, lastValidItem, section);
                                        }
                                        else {
                                            // fallback icon glyphs for known article categories
                                            if (articleCategoryId == 1) {
                                                iconText = "r";
                                            }
                                            else if (articleCategoryId == 4) {
                                                iconText = "u";
                                            }
                                            else if (articleCategoryId == 20) {
                                                iconText = "\u00e4";
                                            }
                                            else if (articleCategoryId == 24) {
                                                iconText = "u";
                                            }
                                            // For category ids other than 1, 4, 20 and 24 iconText
                                            // stays blank here.
                                            final GuideItem guideItem = new GuideItem();
                                            guideItem.lastUpdate = title;
                                            guideItem.flag = parseColor;
                                            guideItem.viewType = 14;
                                            guideItem.textColor = textColor;
                                            guideItem.iconText = iconText;
                                            guideItem.groupId = articleCategoryId;
                                            lastValidItem = guideItem.select(list, lastValidItem, section);
                                        }
                                    }
                                }
                                else {
                                    // Coupon subjects need a current coupon POI, checked by
                                    // hasCouponSubjectPoi; when one exists, control falls through
                                    // and a normal subject item is built below.
                                    if ("coupon".equalsIgnoreCase(type)) {
                                        if (!hasCouponSubjectPoi(subjectId, databaseAccess)) {
                                            continue;
                                        }
                                    }
                                    else if ("upgrade".equalsIgnoreCase(specific)) {
                                        if (categoryPoiTranslated) {
                                            final GuideItem guideItem = new GuideItem();
                                            guideItem.viewType = 11;
                                            guideItem.iconText = "8";
                                            lastValidItem = guideItem.insertAfter(list, lastValidItem);
                                        }
                                        continue;
                                    }
                                    final GuideItem guideItem = new GuideItem();
                                    guideItem.lastUpdate = title;
                                    if (TextUtils2.isBlank(mainColor)) {
                                        parseColor = 0;
                                    }
                                    guideItem.flag = parseColor;
                                    // In this branch displayOrder carries the subject id and
                                    // description the subject type; a missing symbol is replaced
                                    // by Symbols.symbol.
                                    guideItem.displayOrder = subjectId;
                                    guideItem.textColor = TextUtils2.isBlank("#ffffff") ? color : Color.parseColor("#ffffff");
                                    if (TextUtils2.isBlank(iconText)) {
                                        iconText = Symbols.symbol;
                                    }
                                    guideItem.iconText = iconText;
                                    guideItem.description = type;
                                    // subjectName keeps the untranslated subject name, while lastUpdate
                                    // holds the translated one.
                                    guideItem.subjectName = DatabaseAccess.getString(rawQuery, "ZNAME");
                                    lastValidItem = guideItem.select(list, lastValidItem, section);
                                }
                            }
                            // Every blank-URL row ends here, so the URL branches below never see
                            // one.
                            continue;
                        }
                        // Agency name, passed through TextUtils2.emptyIfNull; it hides the
                        // other-destinations entry when present and fills the ---agency_name---
                        // placeholder in link titles.
                        final String empty = TextUtils2.emptyIfNull(DatabaseAccess.getString(rawQuery, "ZG_AGENCY_NAME"));
                        // Branch order matters: every article-category URL also starts with the
                        // article prefix tested next, so this test must stay first.
                        if (url.startsWith("mtrip://article_category")) {
                            // The article-category prefix is 24 characters; substring(25) also
                            // drops the separator, so a URL ending in article_category/7 yields
                            // "7". A URL of exactly 24 characters throws
                            // StringIndexOutOfBoundsException and the per-row catch drops the row.
                            final String idText = url.substring(25);
                            if (TextUtils2.isBlank(idText)) {
                                continue;
                            }
                            // Integer.valueOf throws NumberFormatException for non-numeric text,
                            // which the per-row catch logs.
                            final Integer value = Integer.valueOf(idText);
                            if (!hasArticleCategory(value, databaseAccess)) {
                                continue;
                            }
                            // Same article test as the blank-URL category branch: an article in
                            // the guide's city from findArticleIdInCategory, or any article from
                            // Article.listCategoryArticles.
                            if (findArticleIdInCategory(value, databaseAccess) <= 0 && Article.listCategoryArticles(databaseAccess, String.valueOf(value), true, false).size() <= 0) {
                                continue;
                            }
                            // Title, colour and symbol come from the ancillary rather than from
                            // the query columns; a null ancillary drops the row without a log
                            // entry.
                            final AncillaryInfo ancillaryInfo = AncillaryInfo.getAncillaryInfo(ancillaryId, databaseAccess);
                            if (ancillaryInfo != null) {
                                final GuideItem guideItem = new GuideItem();
                                guideItem.lastUpdate = ancillaryInfo.name;
                                guideItem.flag = ancillaryInfo.color;
                                guideItem.textColor = ((ancillaryInfo.color == 0) ? color : ancillaryInfo.color);
                                guideItem.iconText = ancillaryInfo.symbol;
                                guideItem.viewType = 17;
                                guideItem.description = "ancillary_article_category";
                                guideItem.groupId = value;
                                lastValidItem = guideItem.select(list, lastValidItem, section);
                            }
                        }
                        else if (url.startsWith("mtrip://article")) {
                            // The article prefix is 15 characters; substring(16) skips it and the
                            // separator, so a URL ending in article/42 gives "42".
                            final String trim = url.substring(16);
                            if (TextUtils2.isBlank(trim)) {
                                continue;
                            }
                            final ArticleText articleText = ArticleText.loadDetails(Integer.valueOf(trim), databaseAccess);
                            // An article is kept when it has HTML or is a super article;
                            // description then tells the view which of the two it opens.
                            if (articleText == null || (TextUtils2.isBlank(articleText.html) && !articleText.hasSuperArticle)) {
                                continue;
                            }
                            final GuideItem guideItem2 = new GuideItem();
                            guideItem2.lastUpdate = title;
                            guideItem2.flag = parseColor;
                            // displayOrder holds the ancillary id here, whereas subject rows store
                            // the subject id in it.
                            guideItem2.displayOrder = ancillaryId;
                            int textColor2;
                            // Super-article entries use the theme-fallback colour, plain articles
                            // the raw parsed colour, which may be 0.
                            if (articleText.hasSuperArticle) {
                                textColor2 = textColor;
                            }
                            else {
                                textColor2 = parseColor;
                            }
                            guideItem2.textColor = textColor2;
                            guideItem2.iconText = iconText;
                            guideItem2.viewType = 17;
                            guideItem2.groupId = articleText.articleId;
                            guideItem2.description = articleText.hasSuperArticle ? "ancillary_article_list" : "ancillary_article";
                            lastValidItem = guideItem2.select(list, lastValidItem, section);
                        }
                        else if (url.startsWith("mtrip://specific/top_tours")) {
                            // Shown only when the guide has an active visible POI of an active
                            // tour subject, from the zhastour column.
                            if (DatabaseAccess.getIntColumn(rawQuery, "zhastour") <= 0) {
                                continue;
                            }
                            final GuideItem guideItem3 = new GuideItem();
                            guideItem3.viewType = 26;
                            lastValidItem = guideItem3.insertAfter(list, lastValidItem);
                        }
                        else if (url.startsWith("mtrip://specific/weather_forecast")) {
                            // Weather and update-content items are placed with insertAfter instead
                            // of select, so no section number is passed.
                            final GuideItem guideItem4 = new GuideItem();
                            guideItem4.lastUpdate = title;
                            guideItem4.viewType = 25;
                            lastValidItem = guideItem4.insertAfter(list, lastValidItem);
                        }
                        else if (url.startsWith("mtrip://specific/update_content")) {
                            final GuideItem guideItem5 = new GuideItem();
                            // The title is the trip's last-update text from TripHelper rather than
                            // the query's title column.
                            guideItem5.lastUpdate = TripHelper.getLastUpdateText(databaseAccess).toString();
                            guideItem5.viewType = 12;
                            guideItem5.textColor = textColor;
                            guideItem5.iconText = iconText;
                            lastValidItem = guideItem5.insertAfter(list, lastValidItem);
                        }
                        else if (url.startsWith("mtrip://specific/add_place")) {
                            // HAS_SUBJECT is NULL or not positive when no suitable subject exists,
                            // and the add-place item is then omitted.
                            if (DatabaseAccess.getIntColumn(rawQuery, "HAS_SUBJECT") <= 0) {
                                continue;
                            }
                            final GuideItem guideItem6 = new GuideItem();
                            guideItem6.lastUpdate = title;
                            guideItem6.viewType = 16;
                            // Each special entry gets a fixed index value: 900006 here, 900007 for
                            // other destinations, 900018 for the QR-code scanner and 900008 for
                            // safety scores.
                            guideItem6.index = 900006;
                            guideItem6.textColor = color;
                            guideItem6.iconText = iconText;
                            lastValidItem = guideItem6.select(list, lastValidItem, section);
                        }
                        else if (url.startsWith("mtrip://specific/more_guides")) {
                            // Other destinations are offered only when no agency name was found.
                            if (!TextUtils2.isBlank(empty)) {
                                continue;
                            }
                            final GuideItem guideItem7 = new GuideItem();
                            guideItem7.lastUpdate = context.getString(R.string.Other_destinations);
                            int flag;
                            // flag is computed from the text again instead of reusing parseColor;
                            // parseColor is then replaced by the theme colour when 0, so flag can
                            // be 0 while textColor is not.
                            if (TextUtils2.isBlank(mainColor)) {
                                flag = 0;
                            }
                            else {
                                // The leading '#' is added when missing, as above.
                                flag = Color.parseColor(mainColor.startsWith("#") ? mainColor : "#" + mainColor);
                            }
                            guideItem7.flag = flag;
                            guideItem7.viewType = 16;
                            guideItem7.index = 900007;
                            if (parseColor == 0) {
                                parseColor = color;
                            }
                            guideItem7.textColor = parseColor;
                            guideItem7.iconText = iconText;
                            lastValidItem = guideItem7.select(list, lastValidItem, section);
                        }
                        else if (url.startsWith("mtrip://specific/currency_converter")) {
                            final CurrencyInfo selectedCurrency = CurrencyInfo.getSelectedCurrency(databaseAccess);
                            final CurrencyInfo defaultCurrency = CurrencyInfo.getDefaultCurrency(databaseAccess);
                            // Shown only when both a selected and a default currency exist and
                            // equals reports them as different.
                            if (selectedCurrency != null && defaultCurrency != null && !defaultCurrency.equals(selectedCurrency)) {
                                final GuideItem guideItem8 = new GuideItem();
                                guideItem8.lastUpdate = title;
                                guideItem8.viewType = 24;
                                guideItem8.textColor = color;
                                guideItem8.iconText = "\ue600";
                                guideItem8.countryInfo = countryInfo;
                                lastValidItem = guideItem8.insertAfter(list, lastValidItem);
                            }
                        }
                        else if (url.startsWith("mtrip://country_infos")) {
                            // Blank JSON skips the row before the switch runs.
                            if (TextUtils2.isBlank(countryInfo)) {
                                continue;
                            }
                            int infoType = -1;
                            // Exact match on the whole URL; a URL that only shares the prefix
                            // leaves infoType at -1, which hasCountryInfo rejects, so the row is
                            // skipped. The chosen value also becomes the view type.
                            switch (url) {
                                case "mtrip://country_infos/vaccination_health":
                                    infoType = 23;
                                    break;
                                case "mtrip://country_infos/water":
                                    infoType = 21;
                                    break;
                                case "mtrip://country_infos/electricity":
                                    infoType = 20;
                                    break;
                                case "mtrip://country_infos/phone_emergencies":
                                    infoType = 22;
                                    break;
                                default:
                                    break;
                            }
                            if (!hasCountryInfo(infoType, countryInfo)) {
                                continue;
                            }
                            final GuideItem guideItem9 = new GuideItem();
                            guideItem9.lastUpdate = title;
                            guideItem9.textColor = textColor;
                            guideItem9.iconText = iconText;
                            guideItem9.countryInfo = countryInfo;
                            guideItem9.viewType = infoType;
                            lastValidItem = guideItem9.insertAfter(list, lastValidItem);
                        }
                        else if (url.startsWith("mtrip://poi_tracker")) {
                            // Tracker links never produce an item.
                            continue;
                        }
                        else if (url.startsWith("mtrip://specific/qr_code_scanner")) {
                            final GuideItem guideItem10 = new GuideItem();
                            guideItem10.lastUpdate = title;
                            guideItem10.flag = parseColor;
                            guideItem10.viewType = 16;
                            guideItem10.index = 900018;
                            guideItem10.textColor = textColor;
                            guideItem10.iconText = iconText;
                            lastValidItem = guideItem10.select(list, lastValidItem, section);
                        }
                        else if (url.startsWith("mtrip://safety_scores")) {
                            // hasSafetyScore first asks VoyageQueries and then runs
                            // safetyScoreQuery, so the row appears only when a score point lies
                            // inside the guide's bounding box.
                            if (!hasSafetyScore(databaseAccess)) {
                                continue;
                            }
                            final GuideItem guideItem11 = new GuideItem();
                            guideItem11.lastUpdate = title;
                            guideItem11.flag = parseColor;
                            guideItem11.viewType = 16;
                            guideItem11.index = 900008;
                            guideItem11.textColor = textColor;
                            guideItem11.iconText = iconText;
                            lastValidItem = guideItem11.select(list, lastValidItem, section);
                        }
                        else {
                            // Remaining URLs become link items with view type 13 only in known
                            // forms: tag links need a subject from findSubjectIdByTag,
                            // subject-type links need IS_VALID_SUBJECT_TYPE > 0 from the query,
                            // and web links, suggested itineraries, the other guide scheme and one
                            // market-place article link are accepted as they are; any other URL is
                            // dropped.
                            boolean isValidLink;
                            if (url.startsWith("mtrip://tag/")) {
                                // The text after the 12-character tag prefix must be an integer;
                                // otherwise parseInt throws and the row is dropped.
                                isValidLink = findSubjectIdByTag(Integer.parseInt(url.substring("mtrip://tag/".length())), databaseAccess) > 0;
                            }
                            else if (url.startsWith("mtrip://subjects?type=")) {
                                isValidLink = DatabaseAccess.getIntColumn(rawQuery, "IS_VALID_SUBJECT_TYPE") > 0;
                            }
                            else if (url.startsWith("http")) {
                                isValidLink = true;
                            }
                            else if (url.startsWith("mtrip://suggested_itineraries")) {
                                isValidLink = true;
                            }
                            else if (url.startsWith("luxeguides://")) {
                                isValidLink = true;
                            }
                            else if (url.startsWith("mtrip://market_place_article_buenos_aires")) {
                                isValidLink = true;
                            }
                            else {
                                isValidLink = false;
                            }
                            if (isValidLink) {
                                final GuideItem guideItem12 = new GuideItem();
                                // The placeholder ---agency_name--- in the title is replaced by
                                // the agency name, so 'Call ---agency_name---' with agency X
                                // becomes 'Call X'. groupIndex keeps the ancillary id.
                                guideItem12.lastUpdate = title.replace("---agency_name---", empty);
                                guideItem12.flag = parseColor;
                                guideItem12.viewType = 13;
                                guideItem12.textColor = textColor;
                                guideItem12.iconText = iconText;
                                guideItem12.groupIndex = ancillaryId;
                                lastValidItem = guideItem12.select(list, lastValidItem, section);
                            }
                        }
                    }
                    catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                    }
                }
            }
            // Runs once after all rows with the last item produced, whether or not any item was
            // added.
            GuideItem.deselect(lastValidItem, list);
            return list;
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            // null, not an empty list, signals that the query failed, so callers can tell the two
            // cases apart.
            return null;
        }
    }

    /**
     * True exactly when a ZARTICLECATEGORY row with id i exists. The translated name, colour and
     * symbol columns are selected but not read, and the left joins cannot remove the row. A null
     * cursor or an error gives false.
     */
    private static boolean hasArticleCategory(final int i, final DatabaseAccess databaseAccess) {
        try {
            final Cursor rawQuery = databaseAccess.rawQuery(" SELECT " + PoiQueries.coalesceTwo("ARTICLECATEGORYTRANSLATION.zname", "ZARTICLECATEGORY.zname") + ",ZARTICLECATEGORY.zcolor,ZARTICLECATEGORY.zsymbol FROM ZARTICLECATEGORY  left join zguide on zguide.zisselected=1 " + SqlFragments.articleCategoryTranslationJoin("zarticlecategory.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context)) + " WHERE  ZARTICLECATEGORY.zidmtrip=" + i, null);
            try {
                if (rawQuery != null) {
                    return rawQuery.moveToFirst();
                }
                return false;
            }
            finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return false;
        }
    }

    /**
     * Returns the id of one article in category n located in the selected guide's city of region
     * type 'city', or -1 when n is not positive, nothing matches, or the query fails. An article
     * under a super article counts only when that parent has no city (NULL or below 1), so
     * sub-articles of city-bound parents are excluded. Callers only test the result for > 0.
     */
    private static int findArticleIdInCategory(final int n, final DatabaseAccess databaseAccess) {
        if (n <= 0) {
            return -1;
        }
        try {
            final Cursor rawQuery = databaseAccess.rawQuery("SELECT ARTICLE.zidmtrip FROM ZARTICLE ARTICLE LEFT JOIN ZARTICLE ARTICLEPARENT ON ARTICLE.ZSUPERARTICLE = ARTICLEPARENT.zidmtrip WHERE  ( ARTICLE.ZARTICLECATEGORY = " + n + " AND ARTICLE.ZCITY = ( select zcity.zidmtrip FROM zguide " + " LEFT JOIN zregiontype ON zregiontype.zsku='city' LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype " + " WHERE zisselected=1 LIMIT 1 ) AND (  ARTICLE.ZSUPERARTICLE IS NULL OR          ARTICLEPARENT.ZCITY IS NULL OR ARTICLEPARENT.ZCITY<1  )) LIMIT 1", (String[])null);
            try {
                if (rawQuery != null && rawQuery.moveToFirst()) {
                    return rawQuery.getInt(0);
                }
                return -1;
            }
            finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return -1;
        }
    }

    /**
     * Checks whether the country-info JSON has something to show for type n: 20 needs an
     * electricity object with voltage, frequency or a non-empty plugs array; 21 a water object
     * with a non-blank short text; 22 a telephone object with any of calling_code, police,
     * ambulance or fire; 23 a non-empty vaccinations array. Any other n, blank text, an empty
     * object or malformed JSON (JSONException caught) gives false. Example:
     * {"water":{"short":"Safe"}} gives true for 21 and false for 20.
     */
    private static boolean hasCountryInfo(final int n, final String s) {
        try {
            if (TextUtils2.isBlank(s)) {
                return false;
            }
            final org.json.JSONObject json = new org.json.JSONObject(s);
            if (json.length() <= 0) {
                return false;
            }
            switch (n) {
                default: {
                    return false;
                }
                case 20: {
                    final org.json.JSONObject optJSONObject = json.optJSONObject("electricity");
                    if (optJSONObject != null) {
                        // optString reads a missing key as blank, so an absent field simply fails
                        // its check.
                        if (!TextUtils2.isBlank(optJSONObject.optString("voltage"))) {
                            return true;
                        }
                        if (!TextUtils2.isBlank(optJSONObject.optString("frequency"))) {
                            return true;
                        }
                        final org.json.JSONArray optJSONArray = optJSONObject.optJSONArray("plugs");
                        if (optJSONArray != null && optJSONArray.length() > 0) {
                            return true;
                        }
                    }
                    return false;
                }
                case 21: {
                    final org.json.JSONObject optJSONObject2 = json.optJSONObject("water");
                    return optJSONObject2 != null && !TextUtils2.isBlank(optJSONObject2.optString("short"));
                }
                case 22: {
                    final org.json.JSONObject optJSONObject3 = json.optJSONObject("telephone");
                    if (optJSONObject3 != null) {
                        if (!TextUtils2.isBlank(optJSONObject3.optString("calling_code"))) {
                            return true;
                        }
                        if (!TextUtils2.isBlank(optJSONObject3.optString("police"))) {
                            return true;
                        }
                        if (!TextUtils2.isBlank(optJSONObject3.optString("ambulance"))) {
                            return true;
                        }
                        if (!TextUtils2.isBlank(optJSONObject3.optString("fire"))) {
                            return true;
                        }
                    }
                    return false;
                }
                case 23: {
                    final org.json.JSONArray optJSONArray2 = json.optJSONArray("vaccinations");
                    return optJSONArray2 != null && optJSONArray2.length() > 0;
                }
            }
        }
        catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
    }

    /**
     * True when safety scores are available at all, checked first through
     * VoyageQueries.hasSafetyScores so the query is skipped when it says no, and the first row of
     * safetyScoreQuery holds a positive ZSAFETYSCORE rowid, meaning at least one score point lies
     * inside the bounding box chosen for the guide's filter mode. Only the first row is examined;
     * errors and a null cursor give false.
     */
    public static boolean hasSafetyScore(final DatabaseAccess databaseAccess) {
        if (!VoyageQueries.hasSafetyScores(databaseAccess)) {
            return false;
        }
        try {
            final Cursor rawQuery = databaseAccess.rawQuery(safetyScoreQuery(), (String[])null);
            try {
                if (rawQuery != null) {
                    return rawQuery.moveToFirst() && rawQuery.getInt(0) > 0;
                }
                return false;
            }
            finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        }
        catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
    }

    /**
     * Tells whether subject n, matched through the POI's category, has a coupon POI to show:
     * active, not hidden, in a city of the selected guide or in no city, with a picture from any
     * of the four picture sources, with operation hours ending today or later or without an end
     * date, and inside the main city area or main city when the guide filters by them. DISTINCT on
     * the category id and LIMIT 1 make getCount() either 0 or 1.
     */
    private static boolean hasCouponSubjectPoi(final int n, final DatabaseAccess databaseAccess) {
        // Epoch seconds of the Date that DateUtil.startOfDayDate returns for now; operation-hour
        // end dates at or after this value pass the filter.
        final long n2 = DateUtil.startOfDayDate(Calendar.getInstance().getTime()).getTime() / 1000L;
        // Join text for ZPOI: guide, category, subject through the category, operation hours, the
        // picture sources, and the city and city-area joins from SqlFragments that the filter-mode
        // CASE relies on.
        final String string = " left join zguide on zguide.zisselected=1  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN zsubject ON zcategory.zsubject=zsubject.zidmtrip LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip" + SqlFragments.pictureJoins(AppSettings.getLanguageCode(databaseAccess.context)) + " LEFT JOIN zpicture ZPICTUREDEFAULT ON ZPOI.zpicture = ZPICTUREDEFAULT.zidmtrip   " + SqlFragments.cityJoin("ZPOI.zcity") + SqlFragments.cityAreaRegionJoin("ZPOI.ZCITYAREA");
        try {
            final Cursor queryDistinct = databaseAccess.queryDistinct("ZPOI", string, new String[] { " zcategory.zidmtrip " }, "  (zguide.zidmtrip = city.zguide  or  zpoi.zcity<1  or zpoi.zcity is null )    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZOPERATIONHOURS.zendDate >=" + n2 + " OR ZOPERATIONHOURS.zendDate is null) AND zsubject.zidmtrip=" + n + " AND " + PoiQueries.coalesceList("PICTUREMTRIP.zimagefilename", "PICTURELOCAL.zimagefilename", "PICTURESHARE.zimagefilename", "ZPICTUREDEFAULT.zimagefilename") + "  != ''  AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END  END)  LIMIT 1", (String[])null, (String)null, false);
            try {
                if (queryDistinct != null) {
                    return queryDistinct.getCount() > 0;
                }
                return false;
            }
            finally {
                if (queryDistinct != null) {
                    queryDistinct.close();
                }
            }
        }
        catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
    }

    /**
     * Builds, without running, the SQL read by hasSafetyScore. Each bounding-box row yields the
     * rowid of one safety score whose latitude and longitude lie within the box (BETWEEN is
     * inclusive), or NULL. The box depends on the guide's filter mode: with a city-area filter,
     * the main city area's box whose parent city belongs to the guide; with a city filter, the
     * main city's box; otherwise the guide's own box.
     */
    public static String safetyScoreQuery() {
        return " SELECT  ( select  ZSAFETYSCORE.rowid  from ZSAFETYSCORE   where  ZSAFETYSCORE.ZLATITUDE BETWEEN ZBOUNDINGBOX.ZMINLATITUDE    AND ZBOUNDINGBOX.ZMAXLATITUDE   AND ZSAFETYSCORE.zlongitude BETWEEN   ZBOUNDINGBOX.ZMINLONGITUDE AND ZBOUNDINGBOX.ZMAXLONGITUDE limit 1  )  FROM ZBOUNDINGBOX  left join zguide on zguide.zisselected=1 " + SqlFragments.cityJoin("ZBOUNDINGBOX.ZMODELID") + SqlFragments.cityAreaRegionJoin("ZBOUNDINGBOX.ZMODELID") + " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip  WHERE  ZBOUNDINGBOX.ZMODELID>0  AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN CITYAREA.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city_area' AND CITYPARENT.zguide=zguide.zidmtrip  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN CITY.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city'  ELSE zguide.zidmtrip=ZBOUNDINGBOX.zmodelid AND ZBOUNDINGBOX.zmodeltype='guide' END  end) ";
    }

    /**
     * Finds the subject of one POI tagged with travel tag i for the destination id from
     * AppSettings2.getCategoryId; the tag row may point at the POI by id or by share id. The POI
     * must be active, not hidden and in a city of the selected guide. The first row's subject is
     * returned, taking the id-linked POI's subject when positive; -1 means no match, a null cursor
     * or an error. buildGuideItems accepts a tag link only for a positive value.
     */
    public static int findSubjectIdByTag(final int i, final DatabaseAccess databaseAccess) {
        try {
            final Cursor rawQuery = databaseAccess.rawQuery(" SELECT CASE WHEN POIMTRIP.zsubject>0 THEN POIMTRIP.zsubject ELSE POISHARE.zsubject END FROM ZMODELTRAVELTAG  left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi POIMTRIP on ZMODELTRAVELTAG.zmodelid=POIMTRIP.zidmtrip and ZMODELTRAVELTAG.zmodeltype='poi'  left join zpoi POISHARE on ZMODELTRAVELTAG.ZMODELIDSHARE=POISHARE.zidshare and ZMODELTRAVELTAG.zmodeltype='poi'  WHERE  ZMODELTRAVELTAG.ztag=" + i + "  and zmodeltraveltag.zdestinationid= " + AppSettings2.getCategoryId(databaseAccess.context) + " AND (POISHARE.zisactive=1 OR POIMTRIP.zisactive=1) AND (POISHARE.zisactive=1 AND ifnull(POISHARE.ZHIDDEN,0)!=1 OR POIMTRIP.zisactive=1 AND ifnull(POIMTRIP.ZHIDDEN,0)!=1)  AND ( city.zidmtrip=POIMTRIP.zcity OR city.zidmtrip=POISHARE.zcity )  LIMIT 1", (String[])null);
            try {
                if (rawQuery != null && rawQuery.moveToFirst()) {
                    return rawQuery.getInt(0);
                }
                return -1;
            }
            finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return -1;
        }
    }

    /**
     * Loads subject n with symbol, colour and translated name, or returns null when no row exists
     * or anything fails. The parsed colour goes into both color and textColor, and a blank symbol
     * becomes Symbols.symbol. No '#' is prepended here, and Color.parseColor throws
     * IllegalArgumentException on text it cannot parse, which sends control to the catch and gives
     * null. For n equal to 900000 the name comes from the Accommodation string resource instead of
     * the query.
     */
    public static Subject loadSubject(final int n, final DatabaseAccess databaseAccess) {
        try {
            // The selection filters only on the subject id; the joins to the subject configuration
            // and guide can repeat the subject, and only the first row is read.
            final Cursor queryWithOrder = databaseAccess.queryWithOrder("ZSubject", " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context)), PoiQueries.subjectProjectionWithTranslation, "ZSubject.Zidmtrip = " + n, null, null);
            try {
                if (queryWithOrder != null && queryWithOrder.moveToFirst()) {
                    final Context context = databaseAccess.context;
                    final Subject subject = new Subject();
                    final String string = DatabaseAccess.getString(queryWithOrder, "ZA_MAINCOLOR");
                    final String string2 = DatabaseAccess.getString(queryWithOrder, "ZSYMBOL");
                    subject.symbol = (TextUtils2.isBlank(string2) ? Symbols.symbol : string2);
                    int color;
                    if (TextUtils2.isBlank(string)) {
                        color = 0;
                    }
                    else {
                        color = Color.parseColor(string);
                    }
                    subject.color = color;
                    subject.textColor = color;
                    subject.id = n;
                    if (n == 900000) {
                        subject.name = context.getString(R.string.Accommodation);
                    }
                    else {
                        subject.name = DatabaseAccess.getString(queryWithOrder, "ZSUBJECT_TRANSLATION");
                    }
                    return subject;
                }
            }
            finally {
                if (queryWithOrder != null) {
                    queryWithOrder.close();
                }
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        return null;
    }

    /**
     * Turns MapDao.querySubjects rows into ItemInfo entries, one per row, enabled when
     * ZSHOW_ON_MAP equals 1. A bad colour is logged and leaves textColor at 0; any other per-row
     * failure drops only that row, and a failure opening the cursor yields an empty list. The list
     * is never null.
     */
    public static ArrayList<ItemInfo> loadMapSubjects(final DatabaseAccess databaseAccess) {
        final ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
        try (Cursor cursor = MapDao.querySubjects(databaseAccess)) {
            while (cursor != null && cursor.moveToNext()) {
                try {
                    final String string = DatabaseAccess.getString(cursor, "ZA_MAINCOLOR");
                    final String string2 = DatabaseAccess.getString(cursor, "ZSYMBOL");
                    final Subject subject = new Subject();
                    subject.symbol = (TextUtils2.isBlank(string2) ? Symbols.symbol : string2);
                    subject.name = DatabaseAccess.getString(cursor, "ZSUBJECT_TRANSLATION");
                    subject.id = DatabaseAccess.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP");
                    subject.color = 0;
                    try {
                        subject.textColor = Color.parseColor(string);
                    }
                    catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                    }
                    list.add(new ItemInfo(subject, DatabaseAccess.getIntColumn(cursor, "ZSHOW_ON_MAP") == 1));
                }
                catch (Exception ex2) {
                    ExceptionReporter.logException(ex2, false);
                }
            }
        }
        catch (Exception ex3) {
            ExceptionReporter.logException(ex3, false);
        }
        return list;
    }

    /**
     * Returns a cursor, owned by the caller, over the selected guide's screen-item subjects that
     * are active, not advertising or free_text, and have an active visible POI, ordered by subject
     * configuration position. When GeoUtils builds a box around geoPoint from MapManager's
     * refreshInterval, that POI must also lie inside it; a null box drops the area test.
     * ZCATEGORY_COUNT counts distinct categories over all the subject's active visible POIs, not
     * only those in the box. Null on failure.
     */
    public static Cursor queryCategoryCountsInArea(final org.mapsforge.geo.GeoPoint geoPoint, final DatabaseAccess databaseAccess) {
        try {
            final BoundingBox boundingBox = GeoUtils.toBoundingBox(geoPoint, MapManager.obtain(databaseAccess.context).refreshInterval);
            String string = " (select z_pk FROM ZPOI WHERE  ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND zsubject.zisactive=1";
            if (boundingBox != null) {
                // Box limits are pasted into the SQL as decimal text, giving for example latitude
                // BETWEEN 59.90 AND 59.93.
                string = string + " AND (  (ZPOI.ZLATITUDE BETWEEN " + boundingBox.minLatitude + " AND " + boundingBox.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + boundingBox.minLongitude + " AND " + boundingBox.maxLongitude + ") )";
            }
            // The subquery is closed with LIMIT 1 ) >0 after the optional box condition, so the
            // area test sits inside the existence check.
            string = string + " LIMIT 1 ) >0 ";
            return databaseAccess.rawQuery(" SELECT " + PoiQueries.joinColumns(PoiQueries.subjectProjectionWithTranslation) + ",  (select count( distinct zcategory.zidmtrip) FROM ZPOI LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY WHERE  ZPOI.zsubject= zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1) AS ZCATEGORY_COUNT" + " FROM ZGUIDESCREENITEM  " + "LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject  left join zguide on zguide.zisselected=1 " + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context)) + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip") + " WHERE  ZGUIDESCREENITEM.ZSCREENITEMCONF= zguide.ZSCREENITEMCONF AND zsubject.zisactive=1 AND (zsubject.ztype != 'advertising' AND zsubject.ztype != 'free_text' ) AND " + string + " order by ZSUBJECTCONFITEM.ZPOSITION asc ", (String[])null);
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    /**
     * Works like queryCategoryCountsInArea but starts from the subject configuration instead of
     * screen items, and the box is required: a null box returns null before any query. A subject
     * qualifies when a POI other than the one with z_pk i lies in a guide city and inside the box.
     * ZCATEGORY_COUNT is limited to the guide's cities, and GROUP BY collapses the duplicate rows
     * the city join creates when the guide has several cities. Null on failure.
     */
    public static Cursor queryPoiSubjectsInArea(final org.mapsforge.geo.GeoPoint geoPoint, final int i, final DatabaseAccess databaseAccess) {
        try {
            final BoundingBox boundingBox = GeoUtils.toBoundingBox(geoPoint, MapManager.obtain(databaseAccess.context).refreshInterval);
            if (boundingBox == null) {
                return null;
            }
            final String string = " (ZPOI.ZLATITUDE BETWEEN " + boundingBox.minLatitude + " AND " + boundingBox.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + boundingBox.minLongitude + " AND " + boundingBox.maxLongitude + ")";
            final String s = " (select z_pk FROM ZPOI WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.z_pk!=" + i + " AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND zsubject=zsubject.zidmtrip AND zsubject.zisactive=1 AND ( " + string + " ) LIMIT 1 ) >0 ";
            return databaseAccess.rawQuery(" SELECT " + PoiQueries.joinColumns(PoiQueries.subjectProjectionWithTranslation) + ",  (select count( distinct zcategory.zidmtrip) FROM ZPOI LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.zsubject= zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) AS ZCATEGORY_COUNT FROM ZSubject  left join zguide on zguide.zisselected=1 " + " left join zcity city on city.zguide=zguide.zidmtrip " + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context)) + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip") + " WHERE  ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  AND zsubject.zisactive=1 AND (zsubject.ztype != 'advertising' AND zsubject.ztype != 'free_text' ) AND " + s + " group by ZSubject.zidmtrip order by " + "ZSUBJECTCONFITEM.ZPOSITION asc", (String[])null);
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    /**
     * Returns a cursor ordered by screen position over the selected guide's screen items whose
     * subject type is general, tour or accommodation and which have a specific value, an article
     * category, an active ancillary, or a subject with an active visible POI having
     * ZGEOFENCE_POSITION > 0 under the guide's filter mode. Extra columns carry the specific
     * value, the category and ancillary ids and the user-selected flag. The caller closes it; null
     * on failure.
     */
    public static Cursor queryFeatureItems(final DatabaseAccess databaseAccess) {
        try {
            return databaseAccess.queryWithOrder("ZGUIDESCREENITEM", " left join zguide on zguide.zisselected=1  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject " + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context)) + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip") + " LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.ZIDMTRIP  left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip ", PoiQueries.concatColumns(PoiQueries.subjectProjectionWithTranslation, "ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC", "ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY", "ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY", "ZSUBJECT.ZISSELECTEDBYUSER AS ZIS_SELECTED_BY_USER"), "ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND (ZSubject.ztype = 'general' OR ZSubject.ztype = 'tour' OR ZSubject.ztype = 'accommodation' ) AND (  zguidescreenitem.zspecific not null OR ZGUIDESCREENITEM.zarticlecategory>0 OR ( ZGUIDESCREENITEM.ZANCILLARY>0 AND zancillary.zisactive=1 ) OR (  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip=ZPOI.zcityarea WHERE  CITYAREA.zparentregion=CITYGUIDE.zidmtrip  AND zsubject.zisactive=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.ZGEOFENCE_POSITION>0 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (  CITYAREA.zismain=1 OR ZPOI.ZCITYAREA<1 OR ZPOI.ZCITYAREA is null) LIMIT 1  )>0  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZGEOFENCE_POSITION>0 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zisactive=1 AND (CITYGUIDE.zismain=1 OR ZPOI.ZCITY<1 OR ZPOI.ZCITY is null) LIMIT 1 )>0  ELSE  (select z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZGEOFENCE_POSITION>0 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1 ) >0  END  END)  ) )", (String[])null, " ZGUIDESCREENITEM.ZPOSITION asc ");
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    /**
     * Cursor over active screen-item subjects of the selected guide, excluding types event,
     * accommodation and practical_info, whose ancillary is active or absent (NULL or below 1).
     * Ordering by 'ZPOSITION IS NULL' first puts rows with a configured position (0) before those
     * without (1), then sorts by position, then by base name. ZAGEOFENCEACTIVE is added to the
     * standard projection. The caller closes it; null on failure.
     */
    public static Cursor queryAncillarySubjects(final DatabaseAccess databaseAccess) {
        try {
            return databaseAccess.queryWithOrder("ZGUIDESCREENITEM", " left join zguide on zguide.zisselected=1  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject LEFT JOIN ZANCILLARY ANCILLARYSUBJECT ON ZSUBJECT.ZANCILLARY=ANCILLARYSUBJECT.zidmtrip " + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context)) + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip"), PoiQueries.concatColumns(PoiQueries.subjectProjectionWithTranslation, "ZSUBJECT.ZAGEOFENCEACTIVE AS ZAGEOFENCEACTIVE"), "ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND zsubject.ztype not in ('event','accommodation','practical_info')  AND zsubject.zisactive=1  AND ( ANCILLARYSUBJECT.zisactive=1 AND zsubject.zancillary>0 OR zsubject.zancillary is null OR zsubject.zancillary<1) ", (String[])null, "ZSUBJECTCONFITEM.ZPOSITION IS NULL, ZSUBJECTCONFITEM.ZPOSITION asc , ZSubject.ZNAME asc ");
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    /**
     * Cursor over active subjects of type str in the selected guide, from two halves joined by
     * UNION: subjects with an active visible POI in a guide city, and subjects with an article in
     * the guide whose subject has such a POI or an article description with HTML. The type is
     * bound as a parameter once per half, hence the two-element argument array. UNION drops
     * identical rows, and the final ORDER BY applies to the whole compound result. Null on
     * failure.
     */
    public static Cursor querySubjectsByType(final String str, final DatabaseAccess databaseAccess) {
        try {
            final String languageCode = AppSettings.getLanguageCode(databaseAccess.context);
            return databaseAccess.rawQuery(" SELECT " + PoiQueries.joinColumns(PoiQueries.subjectProjectionWithZidmtrip) + " ,ZSUBJECTCONFITEM.ZPOSITION AS ZPOSITION FROM zsubject left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip " + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", languageCode) + " WHERE  zsubject.zisactive=1  AND zsubject.ztype=?" + "  AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1" + " " + " UNION " + " SELECT " + PoiQueries.joinColumns(PoiQueries.subjectProjectionWithZidmtrip) + " ,ZSUBJECTCONFITEM.ZPOSITION AS ZPOSITION FROM zsubject left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " + " left join ZARTICLE on zarticle.zguide=zguide.zidmtrip " + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", languageCode) + SqlFragments.articleDescriptionJoin(languageCode) + " WHERE  zsubject.zisactive=1  AND zsubject.ztype=?" + " AND zguide.zisselected=1  AND ZARTICLE.zsubject=zsubject.zidmtrip  " + "and ((SELECT ZPOI.z_pk FROM ZPOI WHERE ZPOI.zsubject= ZSUBJECT_ZIDMTRIP AND zpoi.zcity=city.zidmtrip  AND " + "ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1)>0 or ( " + "SELECT zdescription.ZTEXTHTML FROM zarticle  WHERE zguide.zidmtrip=zarticle.zguide AND zarticle.zsubject=ZSUBJECT_ZIDMTRIP AND ifnull( zdescription.ZTEXTHTML , '') != '' LIMIT 1 ) != '' )  GROUP BY zsubject.zidmtrip order by ZSUBJECTCONFITEM.ZPOSITION asc ", new String[] { str, str });
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    /**
     * Cursor with id, translated name, colour, symbol and show-on-map flag for active subjects in
     * the selected guide's subject configuration that have ZSHOW_ON_MAP = 1. No ordering is
     * requested. Null on failure.
     */
    public static Cursor querySubjectTranslations(final DatabaseAccess databaseAccess) {
        try {
            return databaseAccess.queryWithOrder("ZSubject", " left join zguide on zguide.zisselected=1 " + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context)) + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip"), new String[] { "ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP", PoiQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "zsubject.zname") + " AS ZSUBJECT_TRANSLATION", "ZSubject.ZCOLOR AS ZA_MAINCOLOR", "ZSubject.ZSYMBOL AS ZSYMBOL", "ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP" }, "zsubject.zisactive=1 and ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF AND ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 ", (String[])null, (String)null);
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    /**
     * Stores the show-on-map flag of subject n in the selected guide's subject configuration as
     * the text '1' or '0'. A negative n returns false without writing; otherwise true means at
     * least one configuration row changed, so a subject with no row in that configuration gives
     * false. Exceptions are logged and give false.
     */
    public static boolean setShowOnMap(final DatabaseAccess databaseAccess, final int n, final boolean b) {
        if (n < 0) {
            return false;
        }
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("ZSHOW_ON_MAP", b ? "1" : "0");
            return databaseAccess.update("ZSUBJECTCONFITEM", "ZSUBJECT=" + n + " AND zsubjectconf=(select zsubjectconf from zguide WHERE  zisselected=1 limit 1) ", contentValues) > 0;
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return false;
        }
    }

    /**
     * Builds three fixed entries followed by the current-period subjects. One summary row for the
     * selected guide's city of region type 'city' and the main non-template trip supplies the
     * flags. When that row exists, three entries are added: the on-my-way entry, enabled only when
     * both TOP_POI_PK and BOTTOM_POI_PK are positive; Favorites, enabled by FAV_COUNT; and a
     * Subject built here with id 904320, enabled when MapManager.showPois is set and
     * HAS_STARTING_POINT is positive. addPeriodSubjects runs even when no summary row comes back.
     */
    public static ArrayList<ItemInfo> loadTopItems(final DatabaseAccess databaseAccess) {
        final ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
        // Template for a POI near today's visits, formatted with one comparison operator used
        // three times. The inner UNION collects boxes of plus or minus 0.005 degrees (about 550 m
        // in latitude) around the POIs of the current day's non-accommodation visits, matched by
        // id, share id or local id, whose period position compares with the trip's current period
        // position by that operator. The outer part finds any active visible guide-city POI inside
        // such a box. Example: a visit POI at latitude 48.8566 gives the range 48.8516 to 48.8616.
        final String string = " SELECT ZPOI.z_pk FROM ZPOI LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.zsubject=ZPOI.zsubject LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype INNER JOIN (  SELECT (ZPOI.zlatitude- 0.005) AS latmin ,(ZPOI.zlatitude+0.005) AS latmax,(ZPOI.zlongitude- 0.005"
                + ") AS lonmin ,(ZPOI.zlongitude+0.005) AS lonmax FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip LEFT JOIN ZPOI ON ZPOI.zidmtrip=ZVISIT.zpoi  WHERE  zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND ZPOI.zisactive=1  AND zvisit.ztrip=ztrip.z_pk  AND zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND zperiodtype.ZISACCOMMODATION!=1 AND ZPERIODTYPECONFITEM.zposition %s ZPERIODTYPECONFITEM_MT.zposition UNION  SELECT (ZPOI.zlatitude- 0.005) AS latmin ,(ZPOI.zlatitude+0.005) AS latmax,(ZPOI.zlongitude- 0.005"
                + ") AS lonmin ,(ZPOI.zlongitude+0.005) AS lonmax FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip LEFT JOIN ZPOI ON ZPOI.zidshare=ZVISIT.zpoiidshare  WHERE  zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND ZPOI.zisactive=1  AND zvisit.ztrip=ztrip.z_pk  AND zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND zperiodtype.ZISACCOMMODATION!=1 AND ZPERIODTYPECONFITEM.zposition %s ZPERIODTYPECONFITEM_MT.zposition  UNION  SELECT (ZPOI.zlatitude- 0.005) AS latmin ,(ZPOI.zlatitude+0.005) AS latmax,(ZPOI.zlongitude- 0.005"
                + ") AS lonmin ,(ZPOI.zlongitude+0.005) AS lonmax FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip LEFT JOIN ZPOI ON ZPOI.zidlocal=ZVISIT.zpoiidlocal  WHERE  zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND ZPOI.zisactive=1  AND zvisit.ztrip=ztrip.z_pk  AND zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND zperiodtype.ZISACCOMMODATION!=1 AND ZPERIODTYPECONFITEM.zposition %s ZPERIODTYPECONFITEM_MT.zposition ) WHERE  ZPOI.zisactive=1 AND zpoi.zcity=city.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND (  ZPOI.ZLATITUDE BETWEEN latmin AND latmax  AND ZPOI.zlongitude BETWEEN lonmin AND lonmax )";
        // Formatting with '>' gives TOP_POI_PK, a POI near visits of periods positioned after the
        // current one, and '<' gives BOTTOM_POI_PK for periods before it; the template holds no
        // other % sign, so String.format fills only the three %s slots. HAS_STARTING_POINT looks
        // for today's visit of an accommodation period type whose POI has coordinates.
        try (Cursor rawQuery = databaseAccess.rawQuery(" SELECT ( SELECT ZPOI.z_pk FROM ZPOI  WHERE  zpoi.zcity=city.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1 LIMIT 1 ) AS FAV_COUNT, ("
                + String.format(string, ">", ">", ">") + " LIMIT 1 ) AS TOP_POI_PK , (" + String.format(string, "<", "<", "<")
                + " LIMIT 1 ) AS BOTTOM_POI_PK , ( SELECT zvisit.z_pk FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  WHERE  zvisit.ztrip=ztrip.z_pk  AND zperiodtype.ZISACCOMMODATION=1  AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) ORDER BY zvisit.zdaynumber ) AS HAS_STARTING_POINT from zguide left join ztrip on ztrip.zismain=1 AND (ztrip.zistemplate!=1 or ifnull(ztrip.zistemplate,'')='')  LEFT JOIN ZPERIODTYPECONFITEM ZPERIODTYPECONFITEM_MT ON ZPERIODTYPECONFITEM_MT.ZPERIODTYPE=ZTRIP.ZCURRENTPERIOD AND zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM_MT.ZPERIODTYPECONF  left join zregiontype CITYREGIONTYPE on CITYREGIONTYPE.zsku='city' left join zcity city on city.zguide=zguide.zidmtrip where  zguide.zisselected=1  AND CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP ",
                (String[])null)) {
            // moveToFirst fails on an empty cursor, for example when the selected guide has no
            // city of region type 'city', and then only the period subjects are added.
            if (rawQuery != null && rawQuery.moveToFirst()) {
                list.add(new ItemInfo(12111111, "5", databaseAccess.context.getString(R.string.on_my_way), DatabaseAccess.getIntColumn(rawQuery, "TOP_POI_PK") > 0 && DatabaseAccess.getIntColumn(rawQuery, "BOTTOM_POI_PK") > 0));
                list.add(new ItemInfo(12111113, "9", databaseAccess.context.getString(R.string.Favorites), DatabaseAccess.getIntColumn(rawQuery, "FAV_COUNT") > 0));
                final Subject subject = new Subject();
                subject.color = 0;
                // A fixed colour string parsed into textColor with 0 as fallback; color stays 0 as
                // in the other loaders.
                subject.textColor = CommonUtils.parseColorOr("#454545", 0);
                subject.symbol = "J";
                subject.id = 904320;
                subject.name = databaseAccess.context.getString(R.string.near_my_accommodation);
                list.add(new ItemInfo(false, subject, MapManager.obtain(databaseAccess.context).showPois && DatabaseAccess.getIntColumn(rawQuery, "HAS_STARTING_POINT") > 0));
            }
            addPeriodSubjects(databaseAccess, list);
        }
        catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        return list;
    }

    /**
     * Appends an enabled ItemInfo for each subject of the selected guide's subject configuration
     * that is linked to the main trip's current period type and has an active visible POI in a
     * guide city, in configuration position order. The colour text goes into textColor with 0 as
     * fallback while color stays 0. Entries appended before a failure stay in the caller's list;
     * the error is logged and not rethrown.
     */
    private static void addPeriodSubjects(final DatabaseAccess databaseAccess, final ArrayList<ItemInfo> list) {
        final String s = " SELECT zsubject.zidmtrip,ZSUBJECTCONFITEM.zposition  ,( " + PoiQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname") + " ) AS ZSUBJECT_TRANSLATION  ,zsubject.zcolor AS ZA_MAINCOLOR ,ZSUBJECT.ZSYMBOL AS ZSYMBOL ,ZSUBJECT.zidmtrip AS ZSUBJECT_ZIDMTRIP FROM zguide  LEFT JOIN ztrip on ztrip.zismain=1  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  LEFT JOIN zsubject ON zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZSUBJECT=zsubject.zidmtrip  LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=ZPERIODTYPESUBJECT.ZPERIODTYpe " + SqlFragments.subjectTranslationJoin("ZSubject.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context)) + " WHERE  ZGUIDE.ZISSELECTED=1  AND ZPERIODTYPE.zidmtrip=ztrip.zcurrentperiod  AND ( select zpoi.z_pk  FROM zpoi  LEFT JOIN zcity ON zcity.zidmtrip=zpoi.zcity  WHERE  zsubject.zisactive=1 AND zcity.zguide=zguide.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1 ) >0  order by  ZSUBJECTCONFITEM.zposition asc ";
        try (Cursor rawQuery = databaseAccess.rawQuery(s, (String[])null)) {
            while (rawQuery != null && rawQuery.moveToNext()) {
                final Subject subject = new Subject();
                subject.color = 0;
                subject.textColor = CommonUtils.parseColorOr(DatabaseAccess.getString(rawQuery, "ZA_MAINCOLOR"), 0);
                subject.symbol = DatabaseAccess.getString(rawQuery, "ZSYMBOL");
                subject.id = DatabaseAccess.getIntColumn(rawQuery, "ZSUBJECT_ZIDMTRIP");
                subject.name = DatabaseAccess.getString(rawQuery, "ZSUBJECT_TRANSLATION");
                list.add(new ItemInfo(subject, true));
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
    }

    /**
     * Returns a cursor chosen by mode n. Mode 1 reads subjects through the subject configuration:
     * active, not advertising or free_text, with an active visible POI in a guide city (only the
     * main city when the guide has a city filter), projecting id, colour, symbol and type. Modes 2
     * and 3 start from the selected guide's screen items with the same POI test and a type
     * exclusion: mode 2 excludes event, coupon, advertising, activity, tour, practical_info and
     * free_text, mode 3 only advertising, coupon and free_text. The caller closes it; null on
     * failure.
     */
    public static Cursor queryDisplaySubjects(final int n, final DatabaseAccess databaseAccess) {
        try {
            if (n == 1) {
                return databaseAccess.queryWithOrder("ZSubject", " left join zguide on zguide.zisselected=1  left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip  and case when zguide.ZHASCITYFILTER=1 then CITYGUIDE.zismain=1 else 1==1 end " + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip"), new String[] { "ZSubject.zidmtrip as ZSUBJECT_ZIDMTRIP", "ZSubject.ZCOLOR as ZA_MAINCOLOR", "ZSubject.ZSYMBOL as ZSYMBOL", "ZSubject.ZTYPE as ZTYPE" }, "zsubject.zisactive=1 and (ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'free_text' )" + " AND " + " ( select z_pk " + " FROM ZPOI  WHERE ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip " + " AND ZPOI.zisactive=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 " + " LIMIT 1) >0", null, " ZSUBJECTCONFITEM.ZPOSITION asc ");
            }
            String s;
            if (n == 2) {
                s = "(ZSubject.ztype != 'event' AND ZSubject.ztype != 'coupon' AND ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'activity' AND ZSubject.ztype != 'tour' AND ZSubject.ztype != 'practical_info' AND ZSubject.ztype != 'free_text' )";
            }
            else if (n == 3) {
                s = "(ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'coupon' AND ZSubject.ztype != 'free_text' )";
            }
            else {
                s = null;
            }
            return databaseAccess.queryWithOrder("ZGUIDESCREENITEM", " left join zguide on zguide.zisselected=1  left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip  and case when zguide.ZHASCITYFILTER=1 then CITYGUIDE.zismain=1 else 1==1 end  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject AND zsubject.zisactive=1 " + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context)) + " LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.ZIDMTRIP " + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip") + " AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF ", PoiQueries.concatColumns(PoiQueries.subjectProjectionWithTranslation, "ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC", "ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY", "ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY"), " ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND " + s + " AND " + " ( select z_pk " + " FROM ZPOI  WHERE ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip " + " AND ZPOI.zisactive=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 " + " LIMIT 1) >0", null, " ZGUIDESCREENITEM.ZPOSITION asc ");
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    /**
     * True when at least two screen items of the selected guide have a favourite POI.
     * queryFavoriteItems(true) caps the result at two rows, so the count is 0, 1 or 2 and the test
     * is count > 1. The cursor is closed in finally; a null cursor or an error gives false.
     */
    public static boolean hasMultipleFavorites(final DatabaseAccess databaseAccess) {
        try {
            final Cursor queryFavoriteItems = queryFavoriteItems(true, databaseAccess);
            try {
                if (queryFavoriteItems != null) {
                    return queryFavoriteItems.getCount() > 1;
                }
                return false;
            }
            finally {
                if (queryFavoriteItems != null) {
                    queryFavoriteItems.close();
                }
            }
        }
        catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
    }

    /**
     * Cursor over the selected guide's screen items whose active subject has an active visible
     * favourite POI under the guide's filter mode: main city area or no area, main city or no
     * city, or any guide city. With b true the selection ends in 'limit 2' without ordering,
     * enough for counting; with b false it is ordered by screen position. That text is appended to
     * the selection string because the order argument of queryWithOrder is null here. Null on
     * failure.
     */
    public static Cursor queryFavoriteItems(final boolean b, final DatabaseAccess databaseAccess) {
        try {
            return databaseAccess.queryWithOrder("ZGUIDESCREENITEM",
                    " left join zguide on zguide.zisselected=1 " +
                            " LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip " +
                            SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context)) +
                            " LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.ZIDMTRIP " +
                            " left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip " ,
                    PoiQueries.concatColumns(PoiQueries.subjectProjectionWithTranslation,
                            "ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC",
                            "ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY",
                            "ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY",
                            "ZSUBJECT.ZISSELECTEDBYUSER AS ZIS_SELECTED_BY_USER"),
                    "ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF" +
                            " AND zsubject.zisactive=1 AND  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN  " +
                            " (select ZPOI.z_pk FROM ZPOI LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip=ZPOI.zcityarea WHERE " +
                            " CITYAREA.zparentregion=CITYGUIDE.zidmtrip  AND zsubject.zisactive=1 " +
                            "AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.zcity=CITYGUIDE.zidmtrip  " +
                            "AND ZPOI.ZFAVORITE=1 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  " +
                            "AND (  CITYAREA.zismain=1 OR ZPOI.ZCITYAREA<1 OR ZPOI.ZCITYAREA is null) LIMIT 1  )>0  ELSE  CASE WHEN " +
                            "ZGUIDE.ZHASCITYFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip " +
                            " AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZFAVORITE=1 AND ZPOI.zisactive=1 " +
                            "AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zisactive=1 AND (CITYGUIDE.zismain=1 OR " +
                            "ZPOI.ZCITY<1 OR ZPOI.ZCITY is null) LIMIT 1 )>0  " +
                            "ELSE  (select z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  " +
                            "AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZFAVORITE=1 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                            " LIMIT 1 ) >0  END  END) " +
                            (b ? " limit 2 " : " order by ZGUIDESCREENITEM.ZPOSITION asc ")
                    , (String[])null, (String)null);
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    /**
     * Returns the sort key name for subject i: the default item of the subject's own sort-key
     * configuration when that item has a valid id (not NULL, empty or below 1), else the default
     * item of the selected guide's sort-key configuration. The value is read from the first row of
     * a DISTINCT result. 'popularityRank' is returned when there is no row, the cursor is null, or
     * the query throws.
     */
    public static String findSortKey(final DatabaseAccess databaseAccess, final int i) {
        try {
            final Cursor rawQuery = databaseAccess.rawQuery(" SELECT distinct zsortkey.zsortkey FROM ZSORTKEYCONFITEM  LEFT JOIN zguide ON zguide.zisselected=1  LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1  LEFT JOIN zsubject ON zsubject.zidmtrip=" + i + " LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1  LEFT JOIN zsortkey ON CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY END ", (String[])null);
            try {
                if (rawQuery != null && rawQuery.moveToFirst()) {
                    return rawQuery.getString(0);
                }
                return "popularityRank";
            }
            finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return "popularityRank";
        }
    }

    /**
     * Returns a non-empty cursor of sort keys with id, translated name as ZCATEGORY_ZNAME, key and
     * ascending flag, sorted by name, or null when the result is empty or the query fails; an
     * empty cursor is closed first, so a non-null result always has rows and the caller must close
     * it. The 'cityArea.name' key survives only when a matching POI has a city area: any guide POI
     * for n <= 0, only favourite POIs for n == 900001, otherwise POIs of subject n, and then only
     * without a city-area filter.
     */
    public static Cursor querySortKeys(final DatabaseAccess databaseAccess, final int n) {
        try {
            final String languageCode = AppSettings.getLanguageCode(databaseAccess.context);
            Cursor cursor;
            if (n <= 0) {
                cursor = databaseAccess.rawQuery(" SELECT zsortkey.zidmtrip, "
                        + PoiQueries.coalesceTwo("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                        + "ZCATEGORY_ZNAME,zsortkey.zsortkey  ,  (            SELECT zpoi.z_pk              FROM zpoi         LEFT JOIN        zcity city ON city.zguide = zguide.zidmtrip                    LEFT JOIN                   zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku = 'city_area'                   LEFT JOIN                   ZCITY CITYAREA ON CITYAREA.zidmtrip = zpoi.zcityarea AND                                      CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP             WHERE city.zidmtrip = zpoi.zcity AND                    zpoi.zcityarea > 0 AND                    CITYAREA.zidmtrip > 0             LIMIT 1        )        AS has_cityarea  ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND   from zguide LEFT JOIN        ZSORTKEYCONFITEM ON  ZSORTKEYCONFITEM.ZSORTKEYCONF = zguide.ZSORTKEYCONF     LEFT JOIN        zsortkey ON zsortkey.zidmtrip = ZSORTKEYCONFITEM.zsortkey   LEFT JOIN        ZTRANSLATION SORTKEYTRANSLATION ON SORTKEYTRANSLATION.ZMODELTYPE = 'sort_key' AND                                            ZSORTKEY.zidmtrip = SORTKEYTRANSLATION.ZMODELID AND                                            SORTKEYTRANSLATION.zlanguage =  '"
                        + languageCode
                        + "' where zguide.zisselected = 1  AND  CASE WHEN zsortkey.zsortkey='cityArea.name' THEN has_cityarea>0 else 1==1 END  order by ZCATEGORY_ZNAME",
                        (String[])null);
            }
            else if (n == 900001) {
                cursor = databaseAccess.rawQuery(" SELECT zsortkey.zidmtrip, "
                        + PoiQueries.coalesceTwo("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                        + "ZCATEGORY_ZNAME,zsortkey.zsortkey  ,  (            SELECT zpoi.z_pk              FROM zpoi         LEFT JOIN        zcity city ON city.zguide = zguide.zidmtrip                    LEFT JOIN                   zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku = 'city_area'                   LEFT JOIN                   ZCITY CITYAREA ON CITYAREA.zidmtrip = zpoi.zcityarea AND                                      CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP             WHERE city.zidmtrip = zpoi.zcity AND                    zpoi.zfavorite=1 AND                    zpoi.zcityarea > 0 AND                    CITYAREA.zidmtrip > 0             LIMIT 1        )        AS has_cityarea  ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND   from zguide LEFT JOIN        ZSORTKEYCONFITEM ON  ZSORTKEYCONFITEM.ZSORTKEYCONF = zguide.ZSORTKEYCONF     LEFT JOIN        zsortkey ON zsortkey.zidmtrip = ZSORTKEYCONFITEM.zsortkey   LEFT JOIN        ZTRANSLATION SORTKEYTRANSLATION ON SORTKEYTRANSLATION.ZMODELTYPE = 'sort_key' AND                                            ZSORTKEY.zidmtrip = SORTKEYTRANSLATION.ZMODELID AND                                            SORTKEYTRANSLATION.zlanguage = '"
                        + languageCode
                        + "' where zguide.zisselected = 1  AND  CASE WHEN zsortkey.zsortkey='cityArea.name' THEN has_cityarea>0 else 1==1 END  order by ZCATEGORY_ZNAME",
                        (String[])null);
            }
            else {
                // For a subject, its own sort-key configuration is used when ZSORTKEYCONF is a
                // valid id (not NULL, empty or below 1), otherwise the guide's. The subject id is
                // bound twice because each CASE branch tests it separately.
                cursor = databaseAccess.rawQuery(" SELECT zsortkey.zidmtrip, "
                        + PoiQueries.coalesceTwo("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                        + "ZCATEGORY_ZNAME,zsortkey.zsortkey , (select zpoi.z_pk FROM zpoi"
                        + SqlFragments.cityAreaRegionJoin("zpoi.zcityarea")
                        + " WHERE  city.zidmtrip=zpoi.zcity AND zpoi.ZSUBJECT=ZSUBJECT.zidmtrip AND zpoi.zcityarea>0 AND CITYAREA.zidmtrip >0 LIMIT 1 ) AS has_cityarea ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND  FROM zsubject  left join zguide on zguide.zisselected=1  LEFT JOIN zcity city ON city.zguide = zguide.zidmtrip and   case when zguide.ZHASCITYFILTER=1 then city.zismain=1 else  1==1 end  LEFT JOIN ZSORTKEYCONFITEM on CASE WHEN ZSUBJECT.ZSORTKEYCONF <1 OR ifnull( ZSUBJECT.ZSORTKEYCONF , '') = '' THEN ZSORTKEYCONFITEM.ZSORTKEYCONF=zguide.ZSORTKEYCONF ELSE ZSUBJECT.ZSORTKEYCONF=ZSORTKEYCONFITEM.ZSORTKEYCONF END  LEFT JOIN zsortkey ON zsortkey.zidmtrip=ZSORTKEYCONFITEM.zsortkey "
                        + SqlFragments.sortKeyTranslationJoin(languageCode)
                        + " WHERE  CASE WHEN zsortkey.zsortkey='cityArea.name' THEN has_cityarea>0 AND ZGUIDE.ZHASCITYAREAFILTER !=1  AND ZSUBJECT.zidmtrip= ? ELSE ZSUBJECT.zidmtrip= ? END  order by ZCATEGORY_ZNAME",
                        new String[] { String.valueOf(n), String.valueOf(n) });
            }
            if (cursor != null && cursor.getCount() > 0) {
                return cursor;
            }
            CommonUtils.closeCursor(cursor);
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        return null;
    }

    /**
     * Same result contract as querySortKeys, for active subjects of type s in the selected guide's
     * subject configuration, each using its own sort-key configuration or, when it has none, the
     * guide's. s is bound as a parameter; the list is sorted by translated name.
     */
    public static Cursor querySortKeysForType(final DatabaseAccess databaseAccess, final String s) {
        try {
            final String languageCode = AppSettings.getLanguageCode(databaseAccess.context);
            final Cursor rawQuery = databaseAccess.rawQuery(" SELECT zsortkey.zidmtrip, "
                    + PoiQueries.coalesceTwo("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                    + "ZCATEGORY_ZNAME,zsortkey.zsortkey ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND  FROM zsubject  left join zguide on zguide.zisselected=1 "
                    + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
                    + " LEFT JOIN ZSORTKEYCONFITEM on CASE WHEN ZSUBJECT.ZSORTKEYCONF <1 OR ifnull( ZSUBJECT.ZSORTKEYCONF , '') = '' THEN ZSORTKEYCONFITEM.ZSORTKEYCONF=zguide.ZSORTKEYCONF ELSE ZSUBJECT.ZSORTKEYCONF=ZSORTKEYCONFITEM.ZSORTKEYCONF END  LEFT JOIN zsortkey ON zsortkey.zidmtrip=ZSORTKEYCONFITEM.zsortkey "
                    + SqlFragments.sortKeyTranslationJoin(languageCode)
                    + " WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.zisactive=1  AND ZSUBJECT.ztype= ? order by ZCATEGORY_ZNAME",
                    new String[] { s });
            if (rawQuery != null && rawQuery.getCount() > 0) {
                return rawQuery;
            }
            CommonUtils.closeCursor(rawQuery);
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        return null;
    }

    /**
     * Sets ZISSELECTEDBYUSER to 1 or 0 on every subject row, with no guide filter; errors are
     * logged and swallowed.
     */
    public static void setAllSelectedByUser(final boolean b, final DatabaseAccess databaseAccess) {
        try {
            databaseAccess.execSql(" update zsubject set ZISSELECTEDBYUSER=" + (b ? 1 : 0));
        }
        catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
    }

    /**
     * Sets the same flag for the subject with id i only; an unknown i changes no row and reports
     * nothing.
     */
    public static void setSelectedByUser(final boolean b, final int i, final DatabaseAccess databaseAccess) {
        try {
            databaseAccess.execSql("update zsubject set ZISSELECTEDBYUSER=" + (b ? 1 : 0) + " where zidmtrip=" + i);
        }
        catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
    }

    /**
     * True when subject i has an active, not hidden POI in a city of the selected guide reached
     * through the subject configuration; LIMIT 1 keeps the result to one row at most. A null
     * cursor or an error gives false.
     */
    public static boolean hasPoiInSubject(final DatabaseAccess databaseAccess, final int i) {
        try {
            final Cursor rawQuery = databaseAccess.rawQuery(" SELECT ZPOI.z_pk FROM zsubject left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE zguide.zisselected=1 AND zsubject.zidmtrip=" + i + " AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 LIMIT 1", (String[])null);
            try {
                if (rawQuery != null) {
                    return rawQuery.moveToFirst();
                }
                return false;
            }
            finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return false;
        }
    }

    /**
     * Marks every subject as selected. Nothing is caught here, unlike setAllSelectedByUser(true),
     * so a database error reaches the caller.
     */
    public static void selectAllSubjects(final DatabaseAccess databaseAccess) {
        databaseAccess.execSql("update zsubject set ZISSELECTEDBYUSER=1");
    }

    /**
     * Id of an active subject of type s in the selected guide's subject configuration, with s
     * bound as a parameter. With several matches the first row is returned and no ORDER BY fixes
     * which one. Returns -1 for no match, a null cursor or an error.
     */
    public static int findSubjectIdByType(final DatabaseAccess databaseAccess, final String s) {
        try {
            final Cursor rawQuery = databaseAccess.rawQuery(" SELECT zsubject.zidmtrip  FROM zsubject  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip LEFT JOIN zguide ON zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf WHERE  zguide.zisselected=1  AND zsubject.zisactive=1 AND zsubject.ztype=?", new String[] { s });
            try {
                if (rawQuery != null && rawQuery.moveToFirst()) {
                    return rawQuery.getInt(0);
                }
                return -1;
            }
            finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return -1;
        }
    }

    /**
     * Loads the accommodation subject of the selected guide's subject configuration, or null when
     * none exists or the query fails. Colour and name depend on the id: for 900000, color is the
     * mainColor resource, textColor is -1 (all bits set, the same int as Color.WHITE) and the name
     * is the Accommodation string; otherwise both colours are parsed from ZCOLOR with 0 as
     * fallback and the translated name is used. An id of 900001 takes the Favorites string as
     * name.
     */
    public static Subject loadAccommodation(final DatabaseAccess databaseAccess) {
        try {
            final Cursor rawQuery = databaseAccess.rawQuery("SELECT " + PoiQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname") + ", zsubject.ZCOLOR, ZSUBJECT.ZSYMBOL,ZSUBJECT.zidmtrip FROM ZSUBJECT  left join zguide on zguide.zisselected=1 " + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context)) + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip") + " WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.ztype=='accommodation' order by ztype desc", (String[])null);
            try {
                if (rawQuery != null && rawQuery.moveToFirst()) {
                    final Subject subject = new Subject();
                    // Columns by position: 0 name, 1 colour, 2 symbol, 3 id.
                    subject.symbol = rawQuery.getString(2);
                    final int int1 = rawQuery.getInt(3);
                    if (int1 == 900000) {
                        subject.color = ContextCompat.getColor(databaseAccess.context, R.color.mainColor);
                        subject.textColor = -1;
                    }
                    else {
                        subject.color = CommonUtils.parseColorOr(rawQuery.getString(1), 0);
                        subject.textColor = CommonUtils.parseColorOr(rawQuery.getString(1), 0);
                    }
                    subject.id = int1;
                    if (int1 == 900001) {
                        subject.name = databaseAccess.context.getString(R.string.Favorites);
                    }
                    else if (int1 == 900000) {
                        subject.name = databaseAccess.context.getString(R.string.Accommodation);
                    }
                    else {
                        subject.name = rawQuery.getString(0);
                    }
                    return subject;
                }
            }
            finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        return null;
    }

    /**
     * Finds the most popular active visible tour POI in a guide city that has a picture, is
     * related through ZPOIRELATION to an active, not hidden POI of subject i in the same city, and
     * carries the tag given by TAG_ID. TAG_ID comes from whichever of ancillaries 4 and 55 is
     * active, else -1. Returns an array of Boolean (z_pk > 0), picture file name and Integer
     * zidmtrip, or null for i <= 0, no match or an error.
     */
    public static Object[] loadTopPoiInfo(final DatabaseAccess databaseAccess, final int i) {
        if (i <= 0) {
            return null;
        }
        try {
            final Cursor rawQuery = databaseAccess.rawQuery(" SELECT ZPOI.z_pk  ,ZPOI.zidmtrip  ,PICTUREMTRIP.zimagefilename  ,PICTURELOCAL.zimagefilename  , PICTURESHARE.zimagefilename ,  ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  as TAG_ID  FROM zsubject "
                    + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join ZPOI on zpoi.zcity= city.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + SqlFragments.poiModelTagMtripJoin("zpoi.zidmtrip") + SqlFragments.poiModelTagShareJoin("zpoi.zidshare")
                    + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  WHERE  zguide.zisselected=1  AND zsubject.ztype='tour'  AND zsubject.zisactive=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zisactive=1 AND ( ifnull(PICTUREMTRIP.zimagefilename,'')!=''  OR ifnull(PICTURELOCAL.zimagefilename,'')!=''  OR ifnull(PICTURESHARE.zimagefilename,'')!='')  AND ZPOIRELATION.ztopoi not null AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject= "
                    + i
                    + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) AND (modeltagpoimtrip.ztag =TAG_ID  OR modeltagpoishare.ztag =TAG_ID ) order by  ZPOI.zpopularityrank desc LIMIT 1 ",
                    (String[])null);
            try {
                if (rawQuery != null && rawQuery.moveToFirst()) {
                    final String string = rawQuery.getString(2);
                    final String string2 = rawQuery.getString(3);
                    final String string3 = rawQuery.getString(4);
                    // Picture priority is column 2 first, then column 4, then column 3: with
                    // column 2 blank, column 4 'a.jpg' and column 3 'b.jpg', the result is
                    // 'a.jpg'.
                    return new Object[] { rawQuery.getInt(0) > 0, TextUtils2.isBlank(string) ? (TextUtils2.isBlank(string3) ? string2 : string3) : string, rawQuery.getInt(1) };
                }
            }
            finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        return null;
    }

    /**
     * Returns the TripMeta for subject n, cached by MapManager. A non-positive n gets a fresh,
     * unregistered TripMeta; a cached entry is returned as it is; n == 900001 is registered with
     * kind, isFeatured and isLocked set and no query. Otherwise one query fills the fields and the
     * result of register is returned. Even when the query finds no row or throws, the
     * default-filled TripMeta is registered, so later calls for the same n return that cached
     * object without querying.
     */
    public static TripMeta loadSubjectInfo(final DatabaseAccess databaseAccess, final int n) {
        final TripMeta tripMeta = new TripMeta();
        if (n <= 0) {
            return tripMeta;
        }
        final TripMeta cached = MapManager.obtain(databaseAccess.context).pages.get(n);
        if (cached != null) {
            return cached;
        }
        if (n == 900001) {
            tripMeta.kind = n;
            tripMeta.isFeatured = true;
            tripMeta.isLocked = true;
            return MapManager.obtain(databaseAccess.context).register(tripMeta);
        }
        final String languageCode = AppSettings.getLanguageCode(databaseAccess.context);
        // ZCATEGORY_COUNT counts distinct categories of the subject's active visible POIs in guide
        // cities. ZCATEGORY_TAG adds the distinct tag count found by POI id to the one found by
        // share id, so a tag reached both ways counts twice: tags 3 and 5 by id plus 5 by share
        // give 3. ZSORT_COUNT is the subject's sort-key count, or the guide's when the subject has
        // none, so 0 and 4 give 4. ZDESCRIPTION_PK is set only when description HTML in the
        // current language is non-empty.
        final String string = " SELECT  ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP ,zsubject.zcolor AS ZA_MAINCOLOR,  ZSubject.ZSYMBOL AS ZSYMBOL,  ZSubject.ZTYPE AS ZTYPE,  ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING, (select count( distinct zcategory.zidmtrip) FROM ZPOI  LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=zpoi.ZCATEGORY  WHERE  city.zidmtrip=zpoi.zcity  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject=ZSUBJECT.zidmtrip)  AS ZCATEGORY_COUNT , (select count(distinct modeltagparent.ztag)+count(distinct modeltagparentbyidshare.ztag) FROM ZPOI  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN zmodeltag modeltagparent ON modeltagparent.zmodelid=zpoi.zidmtrip  AND modeltagparent.zmodeltype='poi'  LEFT JOIN zmodeltag modeltagparentbyidshare ON modeltagparentbyidshare.ZMODELIDSHARE=zpoi.zidshare  AND modeltagparentbyidshare.zmodeltype='poi'  WHERE  city.zidmtrip=zpoi.zcity  AND zpoi.zsubject=ZSUBJECT.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  ) AS ZCATEGORY_TAG , "
                + PoiQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname")
                + " AS ZSUBJECT_TRANSLATION , zsubject.zcolor AS ZA_MAINCOLOR , (  SELECT CASE WHEN SORTKEYCOUNT>0 THEN SORTKEYCOUNT ELSE (  SELECT count(ZSORTKEYCONFITEM.ZSORTKEY) AS SORTKEYCOUNT  FROM zguide  left join ZSORTKEYCONFITEM ON ZSORTKEYCONFITEM.ZSORTKEYCONF=zguide.ZSORTKEYCONF  WHERE zguide.zisselected=1  ) END FROM (  SELECT count(ZSORTKEYCONFITEM.ZSORTKEY) AS SORTKEYCOUNT FROM ZSORTKEYCONFITEM  WHERE ZSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF ) ) AS ZSORT_COUNT , ZSUBJECTCONFITEM.ZSHOW_PICTURE AS ZSHOW_PICTURE,zdescription.z_pk AS ZDESCRIPTION_PK FROM zsubject  left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip "
                + SqlFragments.subjectTranslationJoin("ZSUBJECT.ZIDMTRIP", languageCode) + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
                + " left join zarticle on zarticle.zsubject=ZSUBJECT.ZIDMTRIP AND zarticle.zcity=city.zidmtrip  left join ZDESCRIPTION on zdescription.zarticle=zarticle.zidmtrip  AND zdescription.zlanguage= '"
                + languageCode + "' AND ifnull(zdescription.ZTEXTHTML, '') != ''  WHERE ZSUBJECT.zidmtrip=" + n;
        try {
            final Cursor rawQuery = databaseAccess.rawQuery(string, (String[])null);
            try {
                if (rawQuery != null && rawQuery.moveToFirst()) {
                    // kind gets the subject id, mode the category count, dayCount the tag count,
                    // category the type, isLocked the show-picture flag, isPublic the show-rating
                    // flag, slug the translated name, isPaid whether a description exists,
                    // subtitle the symbol and rank the parsed colour with 0 as fallback.
                    tripMeta.kind = DatabaseAccess.getIntColumn(rawQuery, "ZSUBJECT_ZIDMTRIP");
                    tripMeta.mode = DatabaseAccess.getIntColumn(rawQuery, "ZCATEGORY_COUNT");
                    tripMeta.dayCount = DatabaseAccess.getIntColumn(rawQuery, "ZCATEGORY_TAG");
                    tripMeta.category = DatabaseAccess.getString(rawQuery, "ZTYPE");
                    tripMeta.isLocked = (DatabaseAccess.getIntColumn(rawQuery, "ZSHOW_PICTURE") == 1);
                    // tripMeta.isEvent() is called only after category has been assigned above;
                    // isFeatured is true with more than one sort key, for example ZSORT_COUNT of
                    // 2, or when isEvent returns true.
                    tripMeta.isFeatured = (DatabaseAccess.getIntColumn(rawQuery, "ZSORT_COUNT") > 1 || tripMeta.isEvent());
                    tripMeta.isPublic = (DatabaseAccess.getIntColumn(rawQuery, "ZSHOW_RATING") == 1);
                    tripMeta.slug = DatabaseAccess.getString(rawQuery, "ZSUBJECT_TRANSLATION");
                    tripMeta.isPaid = DatabaseAccess.getIntColumn(rawQuery, "ZDESCRIPTION_PK") > 0;
                    tripMeta.subtitle = DatabaseAccess.getString(rawQuery, "ZSYMBOL");
                    tripMeta.rank = CommonUtils.parseColorOr(DatabaseAccess.getString(rawQuery, "ZA_MAINCOLOR"), 0);
                }
            }
            finally {
                if (rawQuery != null) {
                    rawQuery.close();
                }
            }
        }
        catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        return MapManager.obtain(databaseAccess.context).register(tripMeta);
    }

    /**
     * Two subjects are equal when their ids match; names, colours and the other fields are
     * ignored, and any non-Subject, including null, is unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Subject)) {
            return false;
        }
        return this.id == ((Subject)o).id;
    }
}
