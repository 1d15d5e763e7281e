package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.mapsforge.geo.a_2;

public class Poi extends a_2
{
    /**
     * Date keys compare by their exact millisecond value, so two dates on the same day but at
     * different times are separate entries.
     */
    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    public String label;
    public int code;
    public String detail;
    public String note;
    public int rank;
    
    /**
     * Pairs a date with a flag; both fields are final once constructed.
     */
    public static final class DateFlag
    {
        final boolean flag;
        final Date date;

        public DateFlag(boolean flag, Date date)
        {
            this.flag = flag;
            this.date = date;
        }
    }

    /**
     * Returns the accommodation POI of the current day of the main, non-template trip, with only
     * its id and coordinates set. Returns null when there is no such visit or the query throws;
     * exceptions are logged, not rethrown.
     */
    public static Poi findAccommodation(DatabaseAccess dbAccess)
    {
        StringBuilder builder = new StringBuilder();
        // A visit points at its POI through ZPOI when that is positive, else through zpoiidshare
        // when positive, else through zpoiidlocal. ZPOI is matched on the same kind of id. LIMIT 1
        // keeps a single row.
        final String queryStr = builder
                .append(" SELECT  ZPOI.Z_PK AS _id,ZPOI.ZLATITUDE AS ZA_ZLATITUDE,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE FROM ztrip ")
                .append(" left join zguide on zguide.zisselected=1 ")
                .append(" LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip ")
                .append(" LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype ")
                .append(" LEFT JOIN ZPOI ON ")
                .append(" ZVISIT.ztrip = ztrip.z_pk ")
                .append("   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                .append(" and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end ")
                .append(" WHERE ztrip.ZISTEMPLATE!=1 AND ztrip.zismain=1 AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND zperiodtype.ZISACCOMMODATION=1 ORDER BY zvisit.zdaynumber LIMIT 1 ")
                .toString();
        
        try(Cursor cursor = dbAccess.rawQuery(queryStr, (String[]) null) )
        {
            // A fresh cursor sits before the first row, so moveToNext lands on row one.
            // Try-with-resources closes the cursor before the Poi is returned.
            if (cursor != null && cursor.moveToNext()) 
            {
                int poiId = DatabaseAccess.getIntColumn(cursor, "_id");
                Poi poi = new Poi(poiId);
                poi.setLatitude(CursorReader.readDouble(cursor, "ZA_ZLATITUDE"));
                poi.setLongitude(CursorReader.readDouble(cursor, "ZA_ZLONGITUDE"));
                return poi;
            }
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }
        return null;
    }


    /**
     * Returns an open cursor that the caller must close, or null when building or running the
     * query throws. Tour POIs are kept only when a ZPOIRELATION links them to an active POI of
     * subjectId in the same city.
     */
    public static Cursor queryTourPois(int subjectId, String search, ArrayList<Integer> allowedCategoryIds, String sortDirection, DatabaseAccess dbAccess)
    {        
        Cursor cursor = null;
        try
        {
            final String lang = AppSettings.getLanguageCode(dbAccess.context);
            
            final String  city_zpoi = 
                                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang) 
                            + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang) 
                            + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
                            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                            + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                            + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip "
                            + " LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi "
                            + " left join zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0  THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare  ELSE zmodeltag.zmodelid=zpoi.zidmtrip  END  )  AND zmodeltag.zmodeltype='poi' ";
                            
            String whereClause = "";
            if(allowedCategoryIds!=null && !allowedCategoryIds.isEmpty())
            {
                
                // ifnull(zpoi.ZHIDDEN,0) treats a NULL hidden flag as visible.
                whereClause = " zguide.zisselected=1"
                                + " AND zsubject.zisactive=1 AND zsubject.ztype='tour'"
                                + " AND ZPOI.zsubject=zsubject.zidmtrip " 
                                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                                + " AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                                + " AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="+subjectId + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) "
                                + SqlFragments.cityFilterCondition(false) 
                                + (TextUtils2.isBlank(search) ? "" : " AND " + SqlFragments.poiNameSearchClause(search) );
            }
            else
            {
                 whereClause = " zguide.zisselected=1"
                                + " AND zsubject.zisactive=1 AND zsubject.ztype='tour'"
                                + " AND ZPOI.zsubject=zsubject.zidmtrip " 
                                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                                + " AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="+subjectId + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) "
                                + " AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                                + SqlFragments.cityFilterCondition(false) 
                                + (TextUtils2.isBlank(search) ? "" : " AND " + SqlFragments.poiNameSearchClause(search) );
            }
            // The order clause is appended to the selection, so it must stay the last piece added.
            whereClause += PoiQueries.buildOrderClause(sortDirection, null, true, dbAccess.context.getString(R.string.Others));
            // Every value is inlined into the SQL, so no selection args are passed.
            cursor = dbAccess.queryWithOrder("zsubject", city_zpoi, PoiQueries.poiPriceProjection, whereClause, new String[0], null);
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }
        return cursor;
    }


    /**
     * Returns an open cursor that the caller must close, or null on failure. Mode 900011 keeps
     * only POIs with a positive geofence position in subjects the user selected. Only mode 900001
     * passes true to cityFilterCondition.
     */
    public static Cursor queryNearbyPois(final int mode, int subjectId, String search, String order, Location location, DatabaseAccess dbAccess)
    {      
        Cursor cursor = null;
        try
        {
            a_2 myLoc = null;
            String[] projection;
            // With a location, the distance column and the distance-aware order are built from the
            // same point. Without one, a plain order is used and no distance column is projected.
            if(location!=null)
            {
                 myLoc = new a_2(location);
                 projection = PoiQueries.appendDistance(myLoc, PoiQueries.poiDetailProjection);
                 projection = PoiQueries.concatColumns(projection, new String[0]);
                
                 order = PoiQueries.buildOrderClause(order, myLoc, true , dbAccess.context.getString(R.string.Others));
            }
            else
            {
                projection = PoiQueries.poiDetailProjection;
                order = PoiQueries.orderByClause(order, dbAccess.context.getString(R.string.Others));
            }
            
            // Joins to travel tags, price categories and pictures can return several rows per POI,
            // and GROUP BY _id keeps one. The test is case-sensitive and matches "group by"
            // anywhere in the clause, so a clause that already groups is left as it is.
            if(!order.contains("group by"))
                order = " GROUP BY _id " + order;
            
           final String lang = AppSettings.getLanguageCode(dbAccess.context);
            
           final String city_zpoi = 
            " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
          + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
          + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
          + " left join zpoi on zpoi.zcity=city.zidmtrip "
          + " left join ZMODELTRAVELTAG modeltagTravelpoimtrip on modeltagTravelpoimtrip.zmodelid=zpoi.zidmtrip and modeltagTravelpoimtrip.zmodeltype='poi' "
          + " left join ZMODELTRAVELTAG modeltagTravelpoishare on modeltagTravelpoishare.ZMODELIDSHARE=zpoi.zidshare and modeltagTravelpoishare.zmodeltype='poi' "
          + " LEFT JOIN ztrip ON ztrip.zismain=1 "
          + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
          + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang)
          + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang)
          + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang)
          + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
          + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
          + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
          + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";

            // without a tag, the tag is taken from the active ancillary entry
            final String selectionStr = " zguide.zisselected=1"
                + " AND ZPOI.zsubject=zsubject.zidmtrip "
                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                + " AND ( modeltagTravelpoimtrip.ztag=" +  (subjectId>0 ? subjectId : " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ")
                + " OR modeltagTravelpoishare.ztag=" + (subjectId>0 ? subjectId : " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ") 
                + " )"
                + (mode == 900011 ? " AND (ZPOI.ZGEOFENCE_POSITION>0 AND zsubject.ZISSELECTEDBYUSER=1) " : "")
                + Predicates.emptyFilter(true) 
                + SqlFragments.cityFilterCondition(mode == 900001)
                + (TextUtils2.isBlank(search) ? "" : " AND "+SqlFragments.poiNameSearchClause(search))
                + order;
            
            // A POI can be tagged through its own id or its share id, so both travel tag joins are
            // tested with OR. A subjectId above zero is used directly as the tag value.
            cursor = dbAccess.queryWithOrder("zsubject",city_zpoi, projection, selectionStr, new String[0], null);
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }
      return cursor;
    }

    
    /**
     * Returns up to ten active tour POIs of the selected guide, ordered by the guide's default
     * sort key. The caller must close the cursor; it is null on failure.
     */
    public static Cursor queryPopularPois(DatabaseAccess dbAccess)
    {      
        Cursor cursor = null;
        try
        {    
            String[] projection = PoiQueries.concatColumns(PoiQueries.poiSearchProjection,"min(zpoipricecategory.zprice) AS ZA_ZPRICECAT","ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID","ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP");

            final String lang = AppSettings.getLanguageCode(dbAccess.context);
            
            final String mtrip_city_zpoi = 
                     " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                   + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                  + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " 
                + " left join zpoi on zpoi.zcity=city.zidmtrip "   
                + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang) 
                + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang)
                + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang) 
                + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
                + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                + " LEFT JOIN ztrip ON ztrip.zismain=1"
                + " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip "
                + " and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                + " LEFT JOIN ZMODELTRAVELTAG ON "
                + " ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare"
                + " AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END )"
                + " AND ZMODELTRAVELTAG.zmodeltype='poi' ";

            // Falls back to "popularityRank" when no sort key can be read, so the order clause is
            // always built.
            Object[] sortKeyAndAscend = loadSortKeyAndAscend(dbAccess);
            String order = PoiQueries.orderByClause(sortKeyAndAscend[0].toString(), dbAccess.context.getString(R.string.Others)).trim();
            // GROUP BY _id has to come before the ORDER BY from orderByClause. Without it,
            // min(zpoipricecategory.zprice) would fold the whole result into one row. The test is
            // case-sensitive and runs on the trimmed clause.
            if(!order.startsWith("group by")) 
                order = "group by _id " + order;

            final String selectionStr = " zguide.zisselected=1"
                + " AND ZPOI.zsubject=zsubject.zidmtrip "
                + " AND zsubject.zisactive=1 AND zsubject.ztype = 'tour' "
                + SqlFragments.cityFilterCondition(false) 
                + " AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                + order
                + " LIMIT 10";

            cursor = dbAccess.queryWithOrder("zsubject",mtrip_city_zpoi, projection, selectionStr, new String[0], null);
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }
        return cursor;
    } 

    // Returns the default sort key of the selected guide and its ascend flag.
    private static Object[] loadSortKeyAndAscend(DatabaseAccess dbAccess)
    {
        try
        {
           String query = " SELECT distinct zsortkey.zsortkey "
                  + " , CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' "
                  + " THEN SORTKEYCONFITEMDEFAULT.ZASCEND"
                  + " else SUBJECTSORTKEYCONFITEM.ZASCEND"
                  + " end "                  
                  + " FROM zguide "
                  + " LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1 "
                  + " LEFT JOIN zsubject ON ZSUBJECT.ztype='tour' AND zsubject.zisactive=1"
                  + " LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1 "
                  + " LEFT JOIN zsortkey ON"
                  + " CASE"
                          + " WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' "
                                  + " THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY "
                                  + " ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY"
                  + " END "
                  + " where "
                  + " zguide.zisselected=1 ";
           try(Cursor cursor = dbAccess.rawQuery(query, (String[])null) )
           {
               if (cursor != null && cursor.moveToFirst()) 
               {
                   // Column 1 is the ascend flag. The subject's default sort item is used when its
                   // id is 1 or more; otherwise the guide's default item is used. The sort key
                   // join applies the same test. A NULL key becomes an empty string, and only the
                   // first row is read.
                   return  new Object[] {TextUtils2.emptyIfNull(cursor.getString(0)) ,cursor.getInt(1)};
               }
           }
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }

        // Only element 0 is read by the caller, so this fallback may hold a String where the
        // success path holds an Integer. It is reached when the query throws, the cursor is null,
        // or no row comes back.
        return new String[] {"popularityRank" , Integer.valueOf(1).toString()};
    }
    
    /**
     * Returns POIs of one subject, nearest first. The location feeds both the distance column and
     * the order clause. The caller must close the cursor; it is null on failure.
     */
    public static Cursor queryPoisByDistance(int subjectId, a_2 location, String search, DatabaseAccess dbAccess) 
    {
        new Placeholder();
        Cursor cursor = null;
        try
        {
            String[] projection = PoiQueries.appendDistance(location, PoiQueries.poiSearchProjection);
            final String lang = AppSettings.getLanguageCode(dbAccess.context);
            final String city_zpoi = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang)
                    + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang) 
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang) 
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " LEFT JOIN ztrip ON ztrip.zismain=1"
                    + " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip "
                    + " and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            
            String whereClause = " zguide.zisselected=1"
                    + " AND ZPOI.zsubject=zsubject.zidmtrip "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND zsubject.zidmtrip= " + subjectId
                    + Predicates.emptyFilter(true) 
                    + SqlFragments.cityFilterCondition(false)
                    + (TextUtils2.isBlank(search)?"":" AND " + SqlFragments.poiNameSearchClause(search))
                    + " and zcategory.ZISSELECTED=1 "
                    + PoiQueries.buildOrderClause("distance", location, true, dbAccess.context.getString(R.string.Others));

            cursor = dbAccess.queryWithOrder("zsubject", city_zpoi, projection, whereClause, new String[0], null);
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }
        return cursor;
    }
    
    public static boolean markFavorite(DatabaseAccess dbAccess, int poi)
    {
        // Ids at or below zero return false without touching the database.
        if(poi<=0)
            return false;
        boolean b = false;
        try
        {
            ContentValues values = new ContentValues();
            values.put("zfavorite", 1);
            // This only sets the flag; nothing here clears it. The result is true when at least
            // one row with that zidmtrip changed, and false when none matched or the update threw.
            int n = dbAccess.update2("ZPOI", "zidmtrip="+poi, values);
            b = (n>0);            
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }
        return b;
    }
}
