package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.util.DateUtil;
import com.tahiti.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Rows built by listRelatedPoisInCity set only name, picture, mtripId and subjectId; every other
 * field keeps its default.
 */
public class Poi extends org.mapsforge.a.a.a_2 {

	/**
	 * Keys use Date equality, so two dates match only at the same millisecond.
	 */
	public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
     public boolean enabled;

	public String label;
    public int subjectId;
    public  String name;
    public  int id;
    public  int mtripId;
    public  String picture;
    public String email;
    public String description2;
 
    
    static public final class DateFlag{
    	final boolean flag;
    	final Date date;
		public DateFlag(boolean flag, Date date) {
			this.flag = flag;
			this.date = date;
		}
   
    }
    
    
	/**
	 * Returns null when fromPoi is null, when no bounding box can be built, or on any error.
	 * Otherwise the caller owns the cursor and must close it.
	 */
	public static Cursor queryPoisAroundPoint(DatabaseAccess db,final int subjectId,final org.mapsforge.a.a.a_2 fromPoi, final int currentPoiKey ){
		if (fromPoi == null) return null;

		try {
			BoundingBox  bb = GeoUtils.toBoundingBox(fromPoi, MapManager.obtain(db.context).refreshInterval);

			if (bb == null) return null;

			final String languageCode = AppSettings.getLanguageCode(db.context);
			final String[] columns = PoiQueries.appendDistance(fromPoi, PoiQueries.POI_SYMBOL_COLUMNS);
			final String table = " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip  LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip " +
					SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode) +
					" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
					SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", languageCode) + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode) +
					SqlFragments.subjectTranslationJoin("zsubject.zidmtrip");

			// currentPoiKey and subjectId filter only when positive, so zero or a negative value
			// means no filter. A null ZHIDDEN counts as visible.
			final String selection = " zguide.zisselected=1"+
					(currentPoiKey > 0 ? " AND ZPOI.z_pk!="+currentPoiKey : "" )+
					" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
					(subjectId >0 ? " AND zpoi.zsubject = "+subjectId : "")
                    +( bb != null ? " AND (  (ZPOI.ZLATITUDE BETWEEN " + bb.minLatitude + " AND " + bb.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + bb.minLongitude + " AND " + bb.maxLongitude + ") ) "  : "");

            // Sorts by ZA_ZDISTANCE descending when fromPoi has valid coordinates, otherwise by
            // name ascending.
            return	db.queryWithOrder("ZGUIDE", table,columns,selection, new String[0],GeoUtils.isValidLatLong(fromPoi) ? "ZA_ZDISTANCE DESC ":"ZA_ZNAME ASC ");
		} catch (Throwable e) {
			 ExceptionReporter.logException(e, false);
		}
		return null;
	}
	
	

	 
	/**
	 * True only when an active tour in a selected guide has a POI that is related to mtripId and
	 * tagged 202. A non-positive id returns false without querying, and errors are logged and give
	 * false.
	 */
	public static boolean hasTour(DatabaseAccess db, final int mtripId)
	{
		if (mtripId <= 0) return false;
		try
		{
			final String table = " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'";

			final String selection =" WHERE  zguide.zisselected=1 "+
					" " +
					" AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi ="+mtripId+ " AND" +
					" zmodeltag.ztag=202";

			// Only whether a row exists matters here. LIMIT 1 keeps just the most popular match,
			// and a z_pk of 0 counts as no tour.
			final Cursor cursor =  db.rawQuery(" SELECT ZPOI.z_pk" + table + selection + " order by ZPOI.zpopularityrank desc LIMIT 1 ", (String[]) null);
			if (cursor != null) {
				try {
					return cursor.moveToFirst() ? cursor.getInt(0) > 0 : false;

				} finally {
					cursor.close();

				}
			}
		} catch (Throwable e) {
			 ExceptionReporter.logException(e, false);
		}
		return false;
	}


	// up to four related tour POIs, leaving out specially tagged ones
	public static Cursor queryRelatedTourPois(int mtripId,boolean compact,DatabaseAccess db){
		// A non-positive id returns null without querying.
		if (mtripId <= 0) return null;

		try
		{

			// The subquery leaves out POIs tagged 202 and POIs carrying the tag chosen by the
			// first active zancillary row with id 4 or 55. If neither row is active, the scalar
			// subquery yields NULL, so only tag 202 excludes. GROUP BY z_pk collapses duplicates
			// from the one-to-many joins before LIMIT 4 applies.
			final String selection =" WHERE zsubject.zisactive=1 AND zsubject.ztype='tour' AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != ''"+
					" AND ZPOIRELATION.ztopoi ="+mtripId+
					" AND ZPOI.zidmtrip not" +
					" in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi' " +
					" WHERE  (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END" +
					" FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202)) GROUP BY ZPOI.z_pk  order by ZPOI.zpopularityrank DESC  LIMIT 4";
			final String languageCode = AppSettings.getLanguageCode(db.context);

			// The compact form returns only _id, popularity rank and subject type. It repeats the
			// zisselected and subject conditions inside the joins, but the WHERE clause still
			// enforces them.
			if (compact) {
				return db.rawQuery(" SELECT " + PoiQueries.joinColumns(new String[]{"distinct (ZPOI.Z_PK) as _id", "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK", "ZSUBJECT.ZTYPE as ZTYPE"}) + " FROM zsubject  " +
						" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
						"left join zguide on zguide.zisselected=1 AND zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
						"left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
						" left join zpoi on zpoi.zcity=city.zidmtrip AND zpoi.zsubject=zsubject.zidmtrip  " +
						"LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip" +
						SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode) +
						" left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage= '"+languageCode+"' " +
						" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
						" LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"+
						selection, (String[])null);
			}

			return db.rawQuery(" SELECT " +PoiQueries.joinColumns( PoiQueries.POI_COLUMN_NAMES) +" FROM zsubject  " +
					" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					"left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
					"left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
					" left join zpoi on zpoi.zcity=city.zidmtrip  " +
					"LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip" +
					SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode) +
					" left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=  '"+languageCode+"'" +
					" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
					" LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"+
					" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
					selection, (String[])null);
 		} catch (Throwable e) {
			 ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * Matches POIs that were never suggested, have no zidmtrip (0 or null), are not private, and
	 * whose city has no SKU (null or 0) or the given one. No ordering is applied; null is returned
	 * on error.
	 */
	public static  Cursor queryPoisBySku(String sku, DatabaseAccess db) {

		try {
			final String languageCode = AppSettings.getLanguageCode(db.context);
			return db.queryWithOrder("ZPOI",
					" left join zguide on zguide.zisselected=1  " +
							" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN zsubject ON ZCATEGORY.zsubject=zsubject.zidmtrip" +
							SqlFragments.poiDescriptionJoin(languageCode) +
							" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
							SqlFragments.cityJoins("zpoi.zcity", languageCode),

					new String[]{
							"distinct(ZPOI.Z_PK) AS _id",
							"ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER",
							"ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL",
							"ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
							"ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
							"ZPOI.ZEMAIL AS ZA_ZEMAIL",
							"ZPOI.ZSTREET AS ZA_ZSTREET",
							"ZPOI.ZNAME AS ZA_ZNAME",
							""+SqlFragments.pictureImageColumn()+" AS ZA_ZPICTURE",
							"ZPOI.ZZIP AS ZA_ZZIP",
							"ZDESCRIPTION.ZTEXTHTML AS ZDESCRIPTION_ZTEXTHTML",
							"ZPOI.ZPHONE AS ZA_ZPHONE",
							"ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP",
							"ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP",
							"ZPOI.ZSUBJECT AS ZA_ZSUBJECT",
							"ZPOI.ZFAX AS ZA_ZFAX"

					},
					"(city.ZSKU is null OR city.ZSKU=0 OR city.ZSKU = '"+sku+"') AND (ZPOI.zalreadysuggested=0 OR ZPOI.zalreadysuggested is null) AND (ZPOI.zidmtrip=0 OR ZPOI.zidmtrip is null) AND (ZPOI.zisprivate=0 OR ZPOI.zisprivate is null)" ,
					null, null);
		} catch (Throwable e) {
			 ExceptionReporter.logException(e, false);
		}
		return null;
	}


	
	
	/**
	 * Up to four coupon POIs related to mtripId whose operation hours have not ended or have no
	 * end date. A non-positive id or any error returns null.
	 */
	public static Cursor loadCouponPois(int mtripId,DatabaseAccess db){
		if (mtripId <= 0) return null;

		try
		{
			final String languageCode = AppSettings.getLanguageCode(db.context);
			Date now = Calendar.getInstance().getTime();
			final String table = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					"left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
					"left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
					" left join zpoi on zpoi.zcity=city.zidmtrip  " +
					"LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip "
					+ "left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",languageCode)+ SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode) +
					" LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " + SqlFragments.poiTranslationJoin("zpoi.zidmtrip", languageCode) +
					" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
					SqlFragments.defaultPictureJoins("zpoi.zsubject", languageCode) +
						" LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'";
			final String selection =" WHERE  zsubject.ztype='coupon' AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi ="+mtripId+
					" AND (ZOPERATIONHOURS.zendDate >="+  DateUtil.startOfDayDate(now).getTime() +" OR ZOPERATIONHOURS.zendDate is null)"+
					" AND ZPOI.zidmtrip not in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  " +
					"WHERE  POIMTRIP.zcity=city.zidmtrip  AND ( zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END " +
					"FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) " +
					" OR zmodeltag.ztag=202) ) GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";
			final String columns =PoiQueries.joinColumns(PoiQueries.POI_BOOKING_COLUMNS);
			return db.rawQuery(" SELECT " + columns + " FROM zsubject "
					+ table +	selection, (String[])null);
		} catch (Throwable e) {
			 ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * A null municipality is shown as the localized _none_ string. There is no try block here, so
	 * query errors reach the caller.
	 */
	public static Cursor queryMunicipalities(final DatabaseAccess db,final int subjectId) {
		return db .queryDistinct("zguide",
						" left join zcity city on city.zguide=zguide.zidmtrip left join zpoi on zpoi.zcity=city.zidmtrip  left join zsubject on zsubject.zidmtrip=zpoi.zsubject ",
				new String[]{" distinct( ifnull( ZPOI.zmunicipality , '"+db.context.getString(R.string._none_)+"')  ) AS ZA_ZMUNICIPALITY"},
				" zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "+  SqlFragments.filterClause(subjectId, "ZPOI.zsubject"),
				new String [0], " ZPOI.ZMUNICIPALITY asc ",false);
	}


	/**
	 * Never returns null. The list is empty when nothing matches, and after an error mid-iteration
	 * it keeps the rows already read.
	 */
	public static ArrayList<Poi> listRelatedPoisInCity(final int mtripId, final int cityMtripId, final DatabaseAccess db){
		final ArrayList<Poi> result = new ArrayList<>();

		final String languageCode = AppSettings.getLanguageCode(db.context);
		final String table = " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode) +" left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage= '"+ languageCode+"'  " +"left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
		final String selection = " WHERE "+" zguide.zisselected=1  AND zsubject.zisactive=1  AND zsubject.ztype='tour' AND zpoi.zsubject=zsubject.zidmtrip AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != '' AND ZPOIRELATION.ztopoi ="+mtripId+" AND ZPOI.zidmtrip not in( select POIMTRIP.zidmtrip FROM zmodeltag  left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity="+cityMtripId+" and POIMTRIP.zisactive=1  AND (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) ) ";
		final  String columns = " distinct (ZPOI.Z_PK) AS _id, " +SqlFragments.pictureImageColumn()+" AS ZA_ZPICTURE," + PoiQueries.poiNameColumn() + ",zpoi.zidmtrip ,zpoi.zsubject ";
		// zpoi joins on the city id alone. The WHERE clause then ties it to the subject through
		// zpoi.zsubject.
		try(final Cursor cursor = db.rawQuery(" SELECT" +columns+ " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join zpoi on zpoi.zcity= "+cityMtripId +table+selection + " GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4",(String[]) null)){

		while (  cursor!= null && cursor.moveToNext()) {
		  final Poi poiNode = new Poi(cursor.getInt(0));
			poiNode.name = DatabaseAccess.getString(cursor, "ZA_ZNAME");
			poiNode.picture = DatabaseAccess.getString(cursor, "ZA_ZPICTURE");
			// Columns are read by position: 0 is _id, 1 is the picture, 2 is the name, then
			// zidmtrip and zsubject. This holds only while poiNameColumn contributes exactly one
			// column.
			poiNode.mtripId = cursor.getInt(3);
				poiNode.subjectId = cursor.getInt(4);

				result.add(poiNode);
		}
	} catch (Throwable e) {
		 ExceptionReporter.logException(e, false);
	}

		return result ;
	}


	/**
	 * Returns {z_pk, zsubject} for the active POI with this zidmtrip. Returns null for a negative
	 * id, no match or an error; unlike the other lookups, an id of 0 is still queried.
	 */
	public static Integer[] findPoiKeyAndSubject(DatabaseAccess db, int poiId) {
		if (poiId<0) return  null;
		try {
			final String selection = "  ZPOI.zisactive=1 AND ZPOI.zidmtrip="+poiId;
			final Cursor cursor = db.rawQuery(" SELECT  ZPOI.z_pk  , zpoi.zsubject FROM ZPOI " +" WHERE " + selection + " LIMIT 1",(String[])null);
			if (cursor != null) {
					try {
						return   cursor.moveToFirst() ? new Integer[]{cursor.getInt(0), cursor.getInt(1)} : null;

					} finally {
						cursor.close();

					}
			}
		} catch (Throwable e) {
			 ExceptionReporter.logException(e, false);
		}
		return null;
	}
}
