package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;
import java.util.Date;
import java.util.HashMap;

public class Poi extends org.mapsforge.a.a.a_2
{

    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    public int id;
    public String label;

    public static final class DateFlag
    {

        final boolean flag;
        final Date date;

        public DateFlag(boolean flag1, Date date1)
        {
            flag = flag1;
            date = date1;
        }
    }

    public static Cursor queryPoisBySubject(String sortOrder, int categoryId, String categoryName, boolean hasAvailableCategories, boolean compact,
            DatabaseAccess databaseaccess)
    {
        try
        {
            String languageCode = AppSettings.getLanguageCode(databaseaccess.context);
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip and zsubject.zidmtrip=zpoi.zsubject  LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY "
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", languageCode) + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode)
                    + SqlFragments.cityTranslationJoin(languageCode) + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode)
                    + " LEFT JOIN ztrip ON ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  AND ztrip.zcurrentdaynumber=ZVISIT.zdaynumber  AND ztrip.zcurrentperiod=ZVISIT.zperiodtype  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
            String compactJoins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip and zsubject.zidmtrip=zpoi.zsubject  LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY "
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode) + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode);
            boolean withPriceCategories = categoryId == 900001;
            boolean hasFilter = !TextUtils2.isBlank(sortOrder);
            String where = new StringBuilder(" zguide.zisselected=1")
                    .append(SqlFragments.subjectFilterCondition(categoryId, "zsubject.zidmtrip"))
                    .append(" AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                    .append(SqlFragments.cityFilterCondition(withPriceCategories))
                    .append(hasFilter ? " AND " + SqlFragments.searchCondition(sortOrder) : "").toString()
                    + PoiVisibility.condition(true);
            if(hasAvailableCategories)
                where = where + "  AND   (     select ZMODELTAG.zmodelid from ZMODELTAG  left join ztag on ztag.zidmtrip=zmodeltag.ztag  where   ztag.zisselected = 1     and  (CASE WHEN zpoi.zidshare  > 0 THEN ZMODELTAG.ZMODELIDSHARE = zpoi.zidshare ELSE ZMODELTAG.zmodelid = zpoi.zidmtrip END) AND ZMODELTAG.zmodeltype ='poi'  limit 1     )>0 ";
            else
            if(!withPriceCategories)
                where = where + " and zcategory.ZISSELECTED=1 ";
            String fullWhere = where + PoiQueries.sectionCondition(categoryName, databaseaccess.context.getString(R.string.Others));
            String sectionColumn;
            if(!hasFilter && "cityArea.name".equalsIgnoreCase(categoryName))
            {
                sectionColumn = " (SELECT count(distinct( " + PoiQueries.translatedName("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname")
                        + " )) FROM ZSUBJECT " + joins + " WHERE " + fullWhere + " ) AS SECTION_COUNT";
            } else
            if(!hasFilter && "municipality".equalsIgnoreCase(categoryName))
            {
                sectionColumn = " (SELECT count(distinct(ZPOI.ZMUNICIPALITY)) FROM ZSUBJECT " + joins + " WHERE " + fullWhere
                        + " ) AS SECTION_COUNT";
            } else
            if(!hasFilter && "cityArea.name_header".equalsIgnoreCase(categoryName))
            {
                sectionColumn = " count( coalesce( CITYAREATRANSLATION.zname,CITYAREA.ZNAME,'"
                        + databaseaccess.context.getString(R.string.Others)
                        + "')) AS ITEM_NUMBER_OF_SECTION , sum(( CASE WHEN ZPOI.ZCITYAREA is null THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY";
            } else
            if(!hasFilter && "municipality_header".equalsIgnoreCase(categoryName))
            {
                sectionColumn = " count(ZPOI.z_pk) AS ITEM_NUMBER_OF_SECTION , sum(( CASE WHEN ifnull( ZPOI.zmunicipality , '') = '' THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY";
            } else
            {
                sectionColumn = "";
            }
            // section headers: item counts per city area or municipality
            if(!hasFilter && "cityArea.name_header".equalsIgnoreCase(categoryName)
                    || !hasFilter && "municipality_header".equalsIgnoreCase(categoryName))
            {
                String headerJoins = new StringBuilder(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY ")
                        .append(SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", languageCode))
                        .append(SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode))
                        .append(SqlFragments.poiTranslationJoin("zpoi.zidmtrip", languageCode))
                        .append(withPriceCategories ? " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=ZPOI.zidmtrip " : "")
                        .toString();
                String[] headerColumns = {sectionColumn,
                        PoiQueries.translatedName("CITYAREATRANSLATION.zname", " ifnull(CITYAREA.ZNAME,'') ")
                        + " AS ZCITYAREA_ZNAME",
                        " coalesce( ZPOI.ZMUNICIPALITY ,'" + databaseaccess.context.getString(R.string.Others)
                        + "')  AS ZA_ZMUNICIPALITY"};
                return databaseaccess.queryWithOrder("ZSUBJECT", headerJoins, headerColumns, fullWhere, new String[0], null);
            }
            return databaseaccess.queryWithOrder("ZSUBJECT", compact ? compactJoins : joins,
                    compact
                    ? new String[]{"ZPOI.Z_PK AS _id",
                    PoiQueries.translatedName("POITRANSLATION.ZNAME", "ZPOI.zname") + " AS ZA_ZNAME",
                    "ZSUBJECT.ZTYPE AS ZTYPE",
                    PoiQueries.translatedName("CITYAREATRANSLATION.zname", "CITYAREA.zname") + " AS ZCITYAREA_ZNAME", sectionColumn}
                    : new String[]{"ZPOI.Z_PK AS _id", "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP",
                    " CASE WHEN ZVISIT.z_pk>0 THEN 1 ELSE 0 END AS ZA_ZUSEDINTRIP",
                    "ZPOI.ZLATITUDE AS ZA_ZLATITUDE", "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
                    "ZPOI.ZRATING AS ZA_ZRATING", "ZPOI.ZPOPULARITYRANK AS ZA_ZPOPULARITYRANK",
                    PoiQueries.translatedName("POITRANSLATION.ZNAME", "ZPOI.zname") + " AS ZA_ZNAME",
                    SqlFragments.pictureColumn() + " AS ZA_ZPICTURE", "ZPOI.ZCITYAREA AS ZA_ZCITYAREA",
                    "ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP",
                    " CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( "
                    + PoiQueries.translatedName("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname")
                    + " ) END AS  ZCATEGORY_ZNAME", "ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES",
                    "ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE", "CITY.ZSKU AS ZCITY_ZSKU",
                    "ZPOI.ZFAVORITE AS ZA_ZFAVORITE", "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP",
                    "ZPOI.ZFEATURED AS ZA_ZFEATURED",
                    "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL)  AS ZSYMBOL",
                    "ZSUBJECTCONFITEM.ZSHOW_PICTURE AS ZSHOW_PICTURE", "ZSUBJECT.ZTYPE AS ZTYPE",
                    "PICTUREMTRIP.zidmtrip AS ZA_ZPICTURE_IDMTRIP", "ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID",
                    "ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR",
                    "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) AS ZSYMBOL",
                    " CASE WHEN ZVISIT.z_pk>0  AND ZVISIT.zdaynumber=ztrip.ZCURRENTDAYNUMBER  AND ZVISIT.zperiodType=ztrip.ZCURRENTPERIOD THEN 1 ELSE 0  END AS ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
                    PoiQueries.statusColumn(),
                    PoiQueries.translatedName("CITYAREATRANSLATION.zname", "CITYAREA.zname") + " AS ZCITYAREA_ZNAME",
                    " ifnull( ZPOI.zmunicipality , '') AS ZA_ZMUNICIPALITY",
                    "ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID", PoiColumns.column(), sectionColumn}, fullWhere, new String[0], null);
        } catch(Throwable throwable)
        {
            ExceptionReporter.logException(throwable, false);
            return null;
        }
    }

    public static boolean hasAccommodation(DatabaseAccess databaseaccess)
    {
        Cursor cursor = null;
        boolean exists = false;
        try
        {
            cursor = databaseaccess.rawQuery(" SELECT ZPOI.z_pk FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip "
                    + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + " WHERE  zsubject.ztype='accommodation'  AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + SqlFragments.cityFilterCondition(false) + " LIMIT 1", (String[]) null);
            if(cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0)
                exists = true;
        } catch(Throwable throwable)
        {
            ExceptionReporter.logException(throwable, false);
            return false;
        } finally
        {
            CommonUtils.closeCursor(cursor);
        }
        return exists;
    }

    public static boolean hasFavorites(DatabaseAccess databaseaccess)
    {
        Cursor cursor = null;
        boolean exists = false;
        try
        {
            cursor = databaseaccess.rawQuery(" SELECT ZPOI.z_pk FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE  zguide.zisselected=1  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 and ZPOI.zfavorite=1 LIMIT 1",
                    (String[]) null);
            if(cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0)
                exists = true;
        } catch(Throwable throwable)
        {
            ExceptionReporter.logException(throwable, false);
            return false;
        } finally
        {
            CommonUtils.closeCursor(cursor);
        }
        return exists;
    }

    public static Cursor queryPoiIds(String sortOrder, org.mapsforge.a.a.a_2 geopoint, boolean idsOnly, DatabaseAccess databaseaccess)
    {
        try
        {
            String languageCode = AppSettings.getLanguageCode(databaseaccess.context);
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join zcity city on zguide.zidmtrip=city.zguide  left join zpoi on zpoi.zcity=city.zidmtrip and zpoi.zsubject=zsubject.zidmtrip "
                    + SqlFragments.poiTranslationJoin("ZPOI.zidmtrip", languageCode)
                    + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", languageCode) + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode)
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
            String idJoins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join zcity city on zguide.zidmtrip=city.zguide  left join zpoi on zpoi.zcity=city.zidmtrip and zpoi.zsubject=zsubject.zidmtrip "
                    + SqlFragments.poiTranslationJoin("ZPOI.zidmtrip", languageCode)
                    + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
            return databaseaccess.queryWithOrder("zsubject", idsOnly ? idJoins : joins,
                    idsOnly ? new String[]{" distinct ZPOI.Z_PK as _id", PoiQueries.nameColumn(), "ZSUBJECT.ZTYPE as ZTYPE"}
                    : PoiQueries.columnsFor(geopoint, PoiQueries.listColumns),
                    " zguide.zisselected=1  AND  zsubject.ZISACTIVE=1  AND zsubject.ztype != 'advertising'  AND zsubject.ztype != 'coupon'  AND zsubject.ztype != 'free_text' AND zsubject.ztype != 'activity'  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND "
                    + SqlFragments.searchCondition(sortOrder) + " GROUP BY _id", new String[0], null);
        } catch(Throwable throwable)
        {
            ExceptionReporter.logException(throwable, false);
            return null;
        }
    }

}
