package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;
import java.util.Date;
import java.util.HashMap;

public class Poi extends org.mapsforge.a.a.a_2 {

    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    public int id;                                          // z_pk
    public int categoryId;
    public boolean enabled;
    public int subjectId;
    public String label;
    public int rank;
    public String description2;
    public String homepage;
    public String email;
    public float rating = 1;


    /**
     * idPoi is matched against ZPOI.zidmtrip, not z_pk. Ids of zero or below return false without
     * a query, and any error is logged and also reported as false.
     */
    public static boolean hasCoupon(DatabaseAccess mtripDb, int idPoi){
        if (idPoi<=0) return false;
        try{
            String query= "SELECT zsubject.ztype  FROM ZPOI  LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject WHERE  ZPOI.zidmtrip="+idPoi +" AND zsubject.ztype = 'coupon' ";
            try (Cursor c=mtripDb.rawQuery(query ,null)) {
                // The WHERE test on zsubject.ztype turns the LEFT JOIN into an inner match, so any
                // row at all means the POI has a coupon subject.
                return (c != null && c.moveToFirst());
            }
        }catch (Throwable th){
            ExceptionReporter.logException(th,false);
        }
        return false;
    }

    /**
     * Returns at most 4 POIs related to guideId through ZPOIRELATION.zfrompoi, most popular first.
     * The caller must close the cursor. Returns null for ids of zero or below and on error.
     */
    @Nullable
    public static Cursor queryPopularPois(DatabaseAccess mtripDb, int guideId){
        if (guideId<=0) return null;
        try{
            String lang=AppSettings.getLanguageCode(mtripDb.context);
            String joins= " left join zcity city on city.zguide=zguide.zidmtrip  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi="+guideId+" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang) + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang) +" LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang)
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'";

            // This subquery yields one tag to exclude, taken from whichever of ancillary rows 4 or
            // 55 is active. LIMIT 1 keeps a single value when both are active. When neither is
            // active it returns no row, the comparison becomes NULL, and only tag 202 excludes.
            String subquery = " ( "
                    + " SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END"
                    + " FROM zancillary"
                    + " WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1"
                    + " LIMIT 1 )";
            // GROUP BY z_pk collapses the duplicates that the one-to-many joins (pictures, tags,
            // operation hours) produce. Each POI therefore counts once before LIMIT 4 is applied.
            String selection= " zguide.zisselected=1  AND zpoi.zcity=city.zidmtrip  AND ZPOIRELATION.ztopoi =ZPOI.zidmtrip"
                    // leave out POIs carrying the excluded tags
                    + " AND ZPOI.zidmtrip not in( select ZPOI.zidmtrip FROM ZPOI  LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' WHERE (zmodeltag.ztag= "+subquery+" OR zmodeltag.ztag=202) ) "
                    + " GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank DESC LIMIT 4";
            // GROUP BY, ORDER BY and LIMIT are carried inside the selection string, so nothing may
            // be appended after it.
            return mtripDb.rawQuery(" SELECT " + PoiQueries.joinColumns(PoiQueries.poiRatingProjection)+ " FROM zguide "+ joins + " WHERE "+selection ,null);}catch (Throwable th){
            ExceptionReporter.logException(th,false);
        }
        return null;
    }

    /**
     * poiId is matched against zpoi.z_pk. Reviews named with the localized "me" string are
     * dropped. Because NULL != text is never true, a POI with no reviews yields an empty cursor
     * rather than one NULL row. Returns null on error.
     */
    @Nullable
    public static Cursor queryReviews(int poiId, DatabaseAccess mtripDb) {
        try{
            // The _id alias is the key column name Android cursor adapters require.
            String query =" SELECT ZREVIEW.Z_PK AS _id ,"
                    + "ZREVIEW.ZNAME AS ZREVIEW_ZNAME ,ZREVIEW.ZIDMTRIP AS ZREVIEW_ZIDMTRIP,"
                    + "ZREVIEW.ZTEXT AS ZREVIEW_ZTEXT,"
                    + "ZREVIEW.ZIDSHARE AS ZIDSHARE,"
                    + "ZREVIEW.ZCREATEDAT AS ZCREATEDAT,"
                    + "zsource.zsourcetype AS ZSOURCETYPE_ZIDMTRIP"
                    + " FROM zpoi "
                    + " LEFT JOIN ZREVIEW ON zpoi.zidmtrip=zreview.zpoi "
                    +" LEFT JOIN zsource ON (ZSOURCE.ZMODELTYPE='review' AND ZSOURCE.ZMODELID=ZREVIEW.zidmtrip) "
                    + " left join zguide on zguide.zisselected=1 "
                    + " WHERE zpoi.z_pk="+poiId + " AND ZREVIEW.zname!='"+mtripDb.context.getString(R.string.me)+"'"
                    + " order by (CASE WHEN ZREVIEW.ZLANGUAGE=  '" + AppSettings.getLanguageCode(mtripDb.context) + "'"
                    + " THEN 0 else 1 END) DESC ,ZREVIEW.zupdatedat DESC ";
            return mtripDb.rawQuery(query,null);
        }
        catch (Throwable th){
            ExceptionReporter.logException(th,false);
        }
        return null;
    }

    /**
     * Flags the matching picture rows (only when imageName is not blank) and then the POI row. The
     * result reflects only the POI update. If the picture update throws, the POI update is skipped
     * and false is returned.
     */
    public static boolean markAsSuggested(int poiId,String imageName, DatabaseAccess mtripDb) {
        int result=0;
        try{
            ContentValues map=new ContentValues();
            map.put("zalreadysuggested","1");
            if (!TextUtils2.isBlank(imageName))
            {
                mtripDb.update2("zpicture","ZIMAGEFILENAME = '"+String.valueOf(imageName).replace("'", "''")+"'",map);
            }
            result=mtripDb.update2("ZPOI","z_pk=" + poiId ,map);
        }catch (Throwable th){ExceptionReporter.logException(th,false);}
        return result>0;
    }

    public static final class DateFlag {
        final boolean flag;
        final Date date;

        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }
    }

    /**
     * The name must match exactly, with quotes doubled for SQL. Returns the first z_pk found, or
     * -1 when nothing matches or on error.
     */
    public static int findPoiIdByName(DatabaseAccess mtripDb, @NonNull String strPoiName) {
        try(Cursor cr = mtripDb.queryFirst("ZPOI", new String[]{"z_pk"}, "zname = '" + strPoiName.replaceAll("'", "''") + "'", null)) {
            if (cr != null && cr.getCount() > 0) {
                return cr.getInt(0);
            }
        }catch (Throwable th){ ExceptionReporter.logException(th,false);}

        return -1;
    }

    public static int findPoiIdByLocalId(DatabaseAccess mtripDb, String strPoiLocalId) {
        // String.valueOf turns a null id into the text "null", which is then searched for
        // literally.
        try(Cursor cr = mtripDb.queryFirst("ZPOI", new String[]{"z_pk"}, " zidlocal = '" + String.valueOf(strPoiLocalId).replace("'", "''") + "'", null)) {
            if(cr != null && cr.getCount() > 0) {
                return cr.getInt(0);
            }
        }catch (Throwable th){ExceptionReporter.logException(th,false);}
        return -1;
    }
    /**
     * subjectId of zero or below means all subjects. Only active, non-hidden POIs of the selected
     * guide are returned, and a NULL zhidden counts as visible.
     */
    @Nullable
    public static Cursor queryGuidePois(int subjectId, org.mapsforge.a.a.a_2 point, DatabaseAccess mtripDb) {
        try{
            String lang=AppSettings.getLanguageCode(mtripDb.context);
            String query= " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip "
                    + " LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip "
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang)
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang)
                    + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang)
                    + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip") ;
            String[] projection = PoiQueries.appendDistance(point, PoiQueries.poiSymbolProjection);
            String where=" zguide.zisselected=1" +
                    " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + (subjectId > 0 ? " AND zpoi.zsubject = " + subjectId : "");
            // The distance column added by appendDistance is only used for ordering when the point
            // is valid; otherwise results are sorted by name.
            String orderBy = (GeoUtils.isValidLatLong(point)) ? " ZA_ZDISTANCE DESC " : PoiQueries.orderByClause("name", null);
            // All values are inlined into the SQL text, so no bind arguments are passed.
            return mtripDb.queryWithOrder("ZGUIDE", query, projection,where, new String[0],orderBy);
        }catch (Throwable th){ExceptionReporter.logException(th,false);}
        return null;

    }

    public static boolean clearFavorite(DatabaseAccess mtripDb,int poiid) {return setFavorite(mtripDb, false, poiid);}

    /**
     * poiid is a z_pk. Ids of zero or below return false without writing, and true means at least
     * one row changed.
     */
    public static boolean setFavorite(DatabaseAccess mtripDb, boolean flag, int poiid) {
        if (poiid<=0) return false;
        boolean result = false;
        try {
            ContentValues map = new ContentValues();
            map.put("zfavorite", flag ? 1 : 0);
            result = mtripDb.update2("ZPOI", "z_pk=" + poiid, map) > 0;
        }catch (Throwable th){ExceptionReporter.logException(th,false);}
        return result;
    }

    /**
     * Runs two separate location queries. If either one finds no visit, the result is null and no
     * POI query is made.
     */
    @Nullable
    public static Cursor queryPoisBetweenVisits(DatabaseAccess mtripDb, String strFilter, String strSort, final boolean directSort,  org.mapsforge.a.a.a_2 refLocation) {
        return  queryPoisBetweenPoints(strFilter,
                getVisitLocation(mtripDb,true),
                getVisitLocation(mtripDb,false),
                strSort, directSort, refLocation, mtripDb);
    }

    @Nullable
    private static Cursor queryPoisBetweenPoints(final String strFilter, final org.mapsforge.a.a.a_2 point1, final org.mapsforge.a.a.a_2 point2, final String strSort, final boolean directSort, org.mapsforge.a.a.a_2 refLocation,DatabaseAccess mtripDb1) {
        Cursor cursor=null;
        if(point1 != null && point2 != null) {
            try{
                // Both boxes are built with the same 500.0 argument, so a POI matches near either
                // visit location.
                final BoundingBox bb1 = GeoUtils.toBoundingBox(point1, 500.0);
                final BoundingBox bb2 = GeoUtils.toBoundingBox(point2, 500.0);

                String[] projection = PoiQueries.poiSearchProjection;

                String lang=AppSettings.getLanguageCode(mtripDb1.context);
                String query= " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                        + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                        + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                        + " left join zpoi on zpoi.zcity=city.zidmtrip "
                        + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang)+
                        " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
                        SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang)
                        + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang)
                        + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                        + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                        + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                        + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

                // The two boxes are ORed below, so a POI inside either one qualifies.
                final String firstPart=" (ZPOI.ZLATITUDE BETWEEN "
                        + bb1.minLatitude +
                        " AND "+bb1.maxLatitude+" AND ZPOI.zlongitude BETWEEN "
                        +bb1.minLongitude+" AND " + bb1.maxLongitude + ")";
                final String secondPart ="  ( ZPOI.ZLATITUDE BETWEEN "
                        + bb2.minLatitude +
                        " AND "+bb2.maxLatitude+" AND ZPOI.zlongitude BETWEEN "
                        +bb2.minLongitude+" AND " + bb2.maxLongitude +")";
                // POIs flagged as used in the trip are excluded. The order clause is appended to
                // the WHERE text, which is why queryWithOrder gets a null order.
                String where=" zguide.zisselected=1"
                        +" AND zpoi.zsubject=zsubject.zidmtrip" +
                        " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                        + " AND  ZA_ZUSEDINTRIP!=1 "
                        + CategoryQueries.emptyFilter(true)
                        + (TextUtils2.isBlank(strFilter) ? "" : " AND " + SqlFragments.poiNameSearchClause(strFilter))
                        +" and zcategory.ZISSELECTED=1 "
                        + " AND ( "+ firstPart +" OR "+secondPart+" ) "
                        + PoiQueries.buildOrderClause(strSort, refLocation, directSort, mtripDb1.context.getString(R.string.Others));
                cursor= mtripDb1.queryWithOrder("zsubject",query,projection,where,new String[0],null);
            }catch (Throwable th){ExceptionReporter.logException(th,false);}

        }
        return cursor;
    }

    // Location of a visit of the current day in a period before (first) or after the current period
    @Nullable
    public static org.mapsforge.a.a.a_2 getVisitLocation(@NonNull  DatabaseAccess mtripDb, final boolean first) {
        // Reads only the main, non-template trip's visits on its current day number. With
        // first=true it takes periods positioned before the current period, otherwise after it.
        // Returns null when nothing matches or on error.
        String query = "SELECT   ZPOI.zlatitude,        ZPOI.zlongitude"
                + "   FROM ztrip        LEFT JOIN        ZVISIT"
                + " ON ztrip.z_pk = ZVISIT.ztrip       LEFT JOIN        ZPERIODTYPE"
                + " ON ZPERIODTYPE.zidmtrip = ZVISIT.ZPERIODTYPE       LEFT JOIN        ZPERIODTYPECONFITEM"
                + " ON ZPERIODTYPECONFITEM.ZPERIODTYPE = ZPERIODTYPE.zidmtrip        LEFT JOIN        ZPOI"
                + " ON CASE WHEN ZVISIT.ZPOI > 0 THEN ZPOI.zidmtrip = ZVISIT.ZPOI ELSE CASE WHEN ZVISIT.zpoiidshare > 0 THEN ZPOI.zidshare = ZVISIT.zpoiidshare ELSE ZPOI.zidlocal = ZVISIT.zpoiidlocal END END        LEFT JOIN        zcity city"
                + " ON city.zidmtrip = zpoi.zcity         LEFT JOIN        zguide"
                + " ON city.zguide > 0 AND                   city.zguide = zguide.zidmtrip OR                   ( (city.zguide IS NULL OR                      city.zguide < 1) AND                     zguide.zguidetype = 'app')"
                + "   WHERE ztrip.zismain = 1 AND ztrip.zcurrentdaynumber=ZVISIT.zdaynumber " +
                " and        ZTRIP.ZISTEMPLATE!= 1 " +
                " AND         zguide.ZPERIODTYPECONF = ZPERIODTYPECONFITEM.ZPERIODTYPECONF"
                + "   AND ZPERIODTYPECONFITEM.zposition " +
                (first ? "<" : ">") +
                "(                                            SELECT ZPERIODTYPECONFITEM.zposition"
                + "                                              FROM ZPERIODTYPECONFITEM"
                + "                                             WHERE ZPERIODTYPECONFITEM.ZPERIODTYPE  = ztrip.ZCURRENTPERIOD"
                + "                                             LIMIT 1"
                + "                                        )"
                + "  ORDER BY ZPERIODTYPECONFITEM.zposition,ZVISIT.zorderinperiod " +
                (first ? "desc" : "asc")
                + "  limit 1    ";
        try (Cursor cr = mtripDb.rawQuery(query, null )) {
            if(cr != null && cr.moveToFirst()) {
                // Column 0 is latitude and column 1 is longitude, as selected above.
                return new org.mapsforge.a.a.a_2(cr.getDouble(0), cr.getDouble(1));
            }
        }catch (Exception e){ExceptionReporter.logException(e,false);}
        return null;
    }
    // Returns pois that are in accomodation vicinity
    @Nullable
    public static Cursor queryRelatedPois(int displayMode, String strFilter, String strSort,  DatabaseAccess mtripDb) {
        try{
            Poi mCurrentAccommodation = Poi.findAccommodation(mtripDb);
            if(mCurrentAccommodation == null) return null;
            // The box size comes from the map manager's refreshInterval.
            BoundingBox bb = GeoUtils.toBoundingBox(mCurrentAccommodation, MapManager.obtain(mtripDb.context).refreshInterval);
            String[] projection =PoiQueries.appendDistance(mCurrentAccommodation, PoiQueries.poiSearchProjection);
            String lang=AppSettings.getLanguageCode(mtripDb.context);
            String query = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                    " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "+
                    " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang)
                    + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang)
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang)

                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            final String insidebb =" (ZPOI.ZLATITUDE BETWEEN "
                    + bb.minLatitude+
                    " AND "+bb.maxLatitude+" AND ZPOI.ZLONGITUDE BETWEEN "
                    +bb.minLongitude+" AND " + bb.maxLongitude+")";


            String where =" zguide.zisselected=1"+
                    " AND zpoi.zsubject=zsubject.zidmtrip" +
                    " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + (TextUtils2.isBlank(strFilter) ? "" : " AND " + SqlFragments.poiNameSearchClause(strFilter))
                    + (mCurrentAccommodation.id > 0 ? (" AND ZPOI.z_pk!=" + String.valueOf(mCurrentAccommodation.id)) : "" )
                    +" and zcategory.ZISSELECTED=1 "
                    + CategoryQueries.emptyFilter(true)
                    + (displayMode > 0 ? (" AND zsubject.zidmtrip = " + displayMode) : "")
                    + " AND ( "+ insidebb +" ) "
                    + PoiQueries.buildOrderClause(strSort, mCurrentAccommodation, true, mtripDb.context.getString(R.string.Others));

            return mtripDb.queryWithOrder("zsubject",query,projection,where,new String[0],null);
        }catch (Throwable th){ExceptionReporter.logException(th,false);}
        return null;

    }

}
