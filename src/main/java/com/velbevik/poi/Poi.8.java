package com.velbevik.poi;
import android.database.Cursor;
import android.util.SparseArray;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import java.util.Date;
import java.util.HashMap;

public class Poi extends org.mapsforge.a.a.a_2 {

    public String label;
    public String email;
    public int id;
    /**
     * Keys are compared with Date.equals, so two dates match only when their millisecond values
     * are equal.
     */
    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    public int subjectId;


    static public Cursor queryPoisInView(int subjectId, org.mapsforge.a.a.a_2 center, double radiusDegrees, DatabaseAccess hostActivity) {
        Cursor aCursor = null;
        try {

            // The language code drives the translation joins. The locale below is used only for
            // the description fallback subqueries.
            String lang_code = AppSettings.getLanguageCode(hostActivity.context);
            String description_loc_table_name = MapManager.localeFor(hostActivity.context);

            String main_query = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                    " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide" +
                    "  left join zpoi on zpoi.zcity=city.zidmtrip" +
                    "  LEFT JOIN zpicture ON (zpoi.zpicture>0 and zpoi.zpicture=zpicture.zpoi  or zpoi.zidshare>0  and zpoi.zidshare=zpicture.zpoiidshare  or ifnull(zpoi.zidlocal,'')!='' and zpoi.zidlocal=zpicture.zpoiidlocal)" +
                    "  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang_code) +
                    SqlFragments.cityAreaJoins("ZPOI.zcityarea" , lang_code) +
                    SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP" , lang_code) +
                    " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                    +
                    SqlFragments.hotelDescriptionJoin(lang_code) +
                    SqlFragments.poiDescriptionJoins(lang_code);

            // The radius is in degrees, so the filter below is a latitude/longitude rectangle
            // rather than a true circle.
            BoundingBox boundingBox = GeoUtils.toBoundingBox(center, radiusDegrees);

            // Rows are limited to this subject in the selected guide, are active and not hidden,
            // and fall inside the box. The visit join matches on zidmtrip first, then zidshare,
            // then zidlocal.
            aCursor = hostActivity.queryWithOrder("zsubject", main_query, new String[]{"ZPOI.Z_PK as _id"
                    ,
                    "ZPOI.ZFAVORITE as ZA_ZFAVORITE"
                    ,
                    "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP"
                    ,

                    "ZPOI.ZLATITUDE as ZA_ZLATITUDE"
                    ,
                    "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE"
                    ,
                    "ZPOI.ZRATING as ZA_ZRATING"
                    ,
                    PoiQueries.poiNameColumn()
                    ,
                    "ZPOI.ZDURATION as ZA_ZDURATION"
                    ,
                    "zpicture.zimagefilename as ZA_ZPICTURE"
                    ,
                    "ZPOI.ZCITYAREA as ZA_ZCITYAREA"
                    ,
                    "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP"
                    ,
                    PoiQueries.categoryNameColumn()
                    ,
                    "CITYAREA.ZNAME as ZCITYAREA_ZNAME"
                    ,
                    "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY"

                    ,"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES"
                    ,"ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP"
                    ,"ZSUBJECT.ZSYMBOL as ZSYMBOL"
                    ,"ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"
                    ,"ZPOI.ZPRICERANGE as ZA_ZPRICERANGE"

                    ,"(select ZSOURCE.zurl from zsource" +
                    " left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP" +
                    " LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF " +
                    " where ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP"

                    ,
                    " coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY "+
        					" FROM zhoteldescription " +
        							" WHERE zhoteldescription.zlanguage"+
        							"= '"+description_loc_table_name+"' AND "+
        							"ZPOI.ZIDMTRIP=zhoteldescription.ZPOI"

                    + ")  ) AS DESCRIPTION_HOTEL "
                    ,"ZVISIT.zcomments as visit_comment "


                    , " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML " +
        																						" FROM ZDESCRIPTION " +
        																						" WHERE ZPOI.zidmtrip>0" +
        																						" and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI " +
        																						" AND ZDESCRIPTION.zlanguage= '"+description_loc_table_name+"' " +
        																						"limit 1 " +" ) ) AS ZDESCRIPTION_POI_ZTEXTHTML "

                    , " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML " +
        																						" FROM ZDESCRIPTION " +
        																						" WHERE  ZPOI.zidshare>0 and "
        																						+"ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE " +
        																						" AND ZDESCRIPTION.zlanguage= '"+description_loc_table_name+"' " +
        																						"limit 1 " +" ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML "



                    , " coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML " +
        																						" FROM ZDESCRIPTION " +
        																						" WHERE  ifnull(ZPOI.zidlocal,'')!='' and "
        																						+ " ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL " +
        																						" AND ZDESCRIPTION.zlanguage= '"+description_loc_table_name+"' " +
        																						"limit 1 " +" ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML "

                    ," zpoi.zidmtrip as ZA_ZIDMTRIP"
                    ," zpoi.ZIDSHARE as ZA_ZIDSHARE"
                    ," zpoi.ZIDLOCAL as ZA_ZIDLOCAL"

            }, " zsubject.zidmtrip=" + subjectId + " AND ZPOI.zsubject=zsubject.zidmtrip AND zguide.zisselected=1 " +
                    " AND ZPOI.ZISACTIVE=1 " +
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND ZPOI.ZLATITUDE BETWEEN " + boundingBox.minLatitude + " AND " + boundingBox.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + boundingBox.minLongitude + " AND " + boundingBox.maxLongitude
                    , new String[]{}, null);


        } catch (Throwable e) {

            ExceptionReporter.logException(e, false);


        }


        // Null if the query threw. Otherwise the caller owns the cursor and must close it.
        return aCursor;
    }

    /**
     * An immutable pair of a flag and the date it applies to.
     */
    public static final class DateFlag {
        final boolean flag;
        final Date date;

        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }
    }

    /**
     * Loads the selected guide's categories that are used by the genius, keyed by category id.
     */
    public static SparseArray<CategoryQueries> loadGeniusCategories(DatabaseAccess hostActivity)
    {


        // Returned empty if the query fails. If an error happens during iteration, the map keeps
        // the categories read so far.
        SparseArray<CategoryQueries> theCategoriesProgressMap = new SparseArray<CategoryQueries>();

        // A category is listed only when the selected guide's city has at least one active,
        // non-hidden POI in it. The LIMIT 1 subquery yields NULL when there is none, which fails
        // the > 0 test.
        try(Cursor  cursorCategories = hostActivity.rawQuery(
				" SELECT " +
                " zcategory.zname,zcategory.zidmtrip,ZSUBJECTCONFCATEGORYITEM.ZMAX_NUM_GENIUS,ZSUBJECTCONFCATEGORYITEM.ZDURATION,ZSUBJECTCONFCATEGORYITEM.ZINTENSITY_WEIGHT," +
                "(select sum(ZPOI.ZDURATION) from ZPOI  WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.ZCATEGORY=zcategory.zidmtrip AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0  OR ZPOI.zmanuallydeletedfromtrip is Null)) as SUM_DO_REGENERATE" +

                ", " + "(select sum(ZPOI.ZDURATION) from ZPOI  LEFT JOIN ZVISIT ON case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end end  where zpoi.zcity=city.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1  AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)  AND ZPOI.ZCATEGORY=zcategory.zidmtrip  AND ZVISIT.z_pk is null ) as SUM_DO_NOT_REGENERATE" +
                "  FROM zcategory "

                +

                " LEFT JOIN ZSUBJECTCONFCATEGORYITEM"
                + " ON ZSUBJECTCONFCATEGORYITEM.zcategory=zcategory.zidmtrip"
                + " LEFT JOIN zguide"
                + " ON zguide.zsubjectconf=ZSUBJECTCONFCATEGORYITEM.zsubjectconf " + " left join zcity city on city.zguide=zguide.zidmtrip"

                +
                "  WHERE zguide.zisselected=1"
                + " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 "
                +

         " AND    " +
         "        (" +
         "            SELECT ZPOI.z_pk" +
         "              FROM ZPOI" +
         "             WHERE zpoi.zcity = city.zidmtrip AND" +
         "                   ZPOI.ZCATEGORY = ZCATEGORY.ZIDMTRIP AND" +
         "                   ZPOI.zisactive = 1 AND" +
         "                   ifnull(zpoi.ZHIDDEN, 0) != 1" +
         "             LIMIT 1" +
         "        ) >" +
         "     0 "

                 , (String[]) null))
        {
            while (cursorCategories != null && cursorCategories.moveToNext())
            {
                CategoryQueries category = new CategoryQueries();

                category.name = cursorCategories.getString(0);
                category.id = cursorCategories.getInt(1);

                // Intensity comes from the app settings for this category id, not from the query.
                int intensity_kind = AppSettings.getIntensity(hostActivity.context, category.id);
                category.intensity=intensity_kind;

                category.maxNumGenius= cursorCategories.getInt(2);
                category.duration = cursorCategories.getInt(3);
                category.intensityWeight = cursorCategories.getInt(4);
                // Column 5 is the duration total of favourite POIs that were not manually deleted
                // from the trip. Column 6 is the same total restricted to POIs with no matching
                // visit.
                category.sumDoRegenerate = cursorCategories.getInt(5);


                category.sumDoNotRegenerate=cursorCategories.getInt(6);

                // SparseArray.put replaces any existing entry. If the same category id comes back
                // for several cities, the last row read wins.
                theCategoriesProgressMap.put(category.id, category);

            }
        }
        catch (Throwable e)
        {
            ExceptionReporter.logException(e, false);

        }
        return theCategoriesProgressMap;
    }

    /**
     * Sums the votes and counts the active POIs of the selected guide's genius subjects.
     *
     * @param hostActivity database access
     * @return {votes, POI count, votes of the subject}, or {0, 0} if nothing was read
     */
    static public int [] loadVoteTotals(DatabaseAccess hostActivity)
    {
    	
    	 // The fallback has only two elements, but a successful read returns three. Callers must
    	 // check the length before reading index 2.
    	 int  arr_geniusSums[]={0,0};
    	 
    	try(Cursor mCursor = hostActivity.rawQuery(
            " select " +
            " sum( ZPOI.ZNUMBEROFVOTES ) " +
        	" ," + " count(ZPOI.z_pk) "
           + " ," + " (  select " +
           		" sum( ZPOI.ZNUMBEROFVOTES ) " +
           		"from zpoi poi " +
           		" where " +
           		" poi.zcity=city.zidmtrip" +
          		" AND poi.zsubject=ZSUBJECTCONFITEM.zsubject" +
        		" AND poi.ZISACTIVE=1" +
    			" AND ifnull(poi.ZHIDDEN,0) !=1" +
    			" AND poi.ZNUMBEROFVOTES>0 "   +
            ") "

            + "from zguide "
            + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM"
            + " ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF "

            + " left join ZSUBJECTCONFITEM on ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONFITEM=ZSUBJECTCONFITEM.zidmtrip "

            + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
            + " left join zpoi on zpoi.zcity=city.zidmtrip"
            		+" AND ZPOI.zsubject=ZSUBJECTCONFITEM.zsubject "
    
            + " where  zguide.zisselected=1 "
            + " AND ZPOI.ZISACTIVE=1 "
    		+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
            + " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 ",
       (String[]) null)){
    		    	
    		          // An aggregate select with no GROUP BY yields exactly one row, so this
    		          // branch is taken whenever the query itself runs.
    		          if (mCursor != null && mCursor.moveToFirst()){
    		              return new int[]{mCursor.getInt(0),mCursor.getInt(1),mCursor.getInt(2),};
    		          }
    		          
		}catch (Throwable e){ExceptionReporter.logException(e, false);}
		
		return arr_geniusSums;
    }

    /**
     * Finds a subject ID given a POI ID.
     *
     * @param poiId        POI ID
     * @param hostActivity database access
     * @return subject ID, or -1 if not found
     */
    static public int findSubjectId(int poiId, DatabaseAccess hostActivity){
    	
    	// A negative id returns -1 without querying. A missing row or a failed query also gives
    	// -1.
    	if(poiId<0)return -1;
    	
    	try(Cursor mCursor = hostActivity.rawQuery("select "
    	         + " ZPOI.zsubject"
    	         + " " +
    	         " from ZPOI " +
    	         " where " +
    	         " ZPOI.z_pk="+poiId+
    	         " LIMIT 1",
    		           (String[]) null);
    		          ){
    		          if (mCursor != null && mCursor.moveToFirst())
    		        	  return mCursor.getInt(0);
		}catch (Throwable e){	ExceptionReporter.logException(e, false); }
				
		return -1;
    	
    }

    /**
     * Gets subject type for a POI ID.
     *
     * @param poiId        POI ID
     * @param hostActivity database access
     * @return subject type, or "" if not found
     */
    static public String getSubjectType(int poiId,DatabaseAccess hostActivity)
    {
    	// A negative id returns "" without querying. The same value is returned when no row is
    	// found or the query fails.
    	if(poiId<0)return "";
    	
		try(Cursor mCursor=hostActivity.rawQuery("select "
			+" zsubject.ztype"
		    + " " +
		    " from ZPOI "
    		+ " left join zsubject" +
    				" on"
    				+ " zsubject.zidmtrip=zpoi.zsubject"+
    		" where " +
    		" ZPOI.z_pk="+poiId+
    		" LIMIT 1",
    		(String[]) null)){
		          if (mCursor != null && mCursor.moveToFirst())
		              return mCursor.getString(0);
		}catch (Throwable e){ExceptionReporter.logException(e, false);  }

		return "";
               }

    /**
     * Gets the name of an active POI by primary key.
     *
     * @param poiPk        POI primary key
     * @param hostActivity database access
     * @return POI name, or "" if not found
     */
    static public String getPoiFieldByPk(int poiPk,DatabaseAccess hostActivity) {
    	String lang_code=AppSettings.getLanguageCode(hostActivity.context); 
                // The selected-guide join is not tied to the POI. Only the first row is read, so
                // duplicates from several selected guides do not change the result.
                try(Cursor mCursor = hostActivity.queryWithOrder("ZPOI" ,
                				" left join zguide on zguide.zisselected=1 " +
                				SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang_code ),
                        new String[]{PoiQueries.poiNameColumn()},
                         "ZPOI.z_pk=" + poiPk+
                         " AND ZPOI.ZISACTIVE=1 ",null,null)
                ){


                    // An inactive or unknown primary key yields no row and falls through to "".
                    if (mCursor != null && mCursor.moveToFirst())
                        return mCursor.getString(0);

                } catch (Throwable e) {

                	ExceptionReporter.logException(e, false);

                }
                return "";
    }

    /**
     * Gets the name of an active POI by its ZIDMTRIP ID.
     *
     * @param poiId        POI ZIDMTRIP ID
     * @param hostActivity database access
     * @return POI name, or "" if not found
     */
    static public String getPoiFieldById(int poiId,DatabaseAccess hostActivity) {
    	String lang_code=AppSettings.getLanguageCode(hostActivity.context); 
                // The lookup is by zidmtrip, not z_pk. An inactive POI gives "".
                try(Cursor mCursor = hostActivity.queryWithOrder("ZPOI" ,
                				" left join zguide on zguide.zisselected=1 "
                                 +SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang_code ) ,
                        new String[]{PoiQueries.poiNameColumn()},
                         "ZPOI.zidmtrip=" + poiId+
                         " AND ZPOI.ZISACTIVE=1 "
                        , null,null)){
                    if (mCursor != null && mCursor.moveToFirst())
                        return    mCursor.getString(0);

                    } catch (Throwable e) {
                	ExceptionReporter.logException(e, false);
                }
                return "" ;
    }

    /**
     * Recomputes visits for each day from minDay to maxDay.
     *
     * @param tripPk     trip visits owner
     * @param minDay     first day
     * @param maxDay     last day
     * @param dbAccess   database access
     * @return false if the range is invalid or longer than the trip, else whether every day's visits were appended
     */
    static public boolean recomputeRange(int tripPk, int minDay, int maxDay
            , DatabaseAccess dbAccess) {

        // The trip cache is cleared here as well, so every exit path leaves it cleared, including
        // the early return that happens before the try block.
        if (maxDay <= 0 || minDay <= 0 || tripPk < 0) {Trip.clearCache();return false;}
        // A range wider than one day drops its last day. For example, minDay 2 and maxDay 5
        // becomes 2 to 4, while 2 and 3 stays 2 to 3.
        if (maxDay - minDay > 1)
            maxDay--;

        boolean result = false;
        try {
            // The current trip's id is passed as the trip for the compute and append steps, while
            // the visits themselves are written under tripPk.
            Trip theTrip = Trip.getCurrent(dbAccess);
            int tripId = theTrip.id;

            int periodType = PeriodTypeQueries.getAccommodationPeriodId(dbAccess);

            boolean allResults = true;

            // This check runs against the already-shortened maxDay. The finally block still clears
            // the trip cache when it returns early.
            if (maxDay - minDay > theTrip.getTotalDays()) {
                return false;
            }

            if (minDay == maxDay) {
                // The boolean from computeStep is ignored. Only the appendVisit result decides the
                // outcome.
                computeStep(minDay, periodType, tripId, dbAccess);
                result = TripVisitDao.appendVisit(tripPk, minDay, periodType, tripId
                        , false, dbAccess);
            } else {
                // The counter is offset by one, so day = letter + 1 covers minDay through maxDay
                // inclusive. When minDay is greater than maxDay, the loop does not run and the
                // result stays true.
                for (int letter = minDay - 1; letter <= maxDay - 1; letter++) {
                    computeStep(letter + 1, periodType, tripId, dbAccess);

                    // The &= operator does not short-circuit, so the remaining days are still
                    // appended after one day fails.
                    allResults &= TripVisitDao.appendVisit(tripPk, letter + 1, periodType
                            , tripId, false, dbAccess);

                }
                result = allResults;
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            result = false;
        } finally {
            // This runs on success, on a caught error and on the length-check return.
            Trip.clearCache();

        }

        return result;
    }

    /**
     * Computes a single day of the recompute.
     */
    private static boolean computeStep(int day, int periodType, int tripPk
            , DatabaseAccess dbAccess) {
        boolean result = false;
        result = TripVisitDao.hasVisitsOnDay(day, periodType, tripPk, dbAccess);
        // Main trips are touched on every call, whether or not the day already has visits.
        Trip.touchMainTrips(dbAccess);
        return result;

    }
}
