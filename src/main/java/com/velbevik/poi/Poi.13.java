package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.util.DateUtil;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import org.a.c_2;
import org.mapsforge.geo.a_2;

public class Poi extends a_2 {

	public String label;
	public String cityName;
	public String name;
	public String type;
	public String localId;
	public String categoryName;
	public String description;
	public String picture;
	public String addressLine;
	public String municipality;
	public String zip;
	public String street;
	public String houseNumber;
	public String phone;
	public String email;
	public String fax;
	public int    pictureId;
	public String reservationCode;
	public String comments;
	public String roomType;
	public boolean       favorite;
	public boolean       selected;
	/**
	 * These defaults stay in place when a loader does not read the column.
	 */
	public float rating=1f;
	public boolean showRating=true;
	public String       symbol;
	public int           subjectId;
	public int           categoryId;
	public int           cityId;
	public int           mtripId;
	public int           mainColor;
	public int   id;
	public String       yelpFlag;
	public int minRating;
	public int creatorId;

	public static boolean hasFavorites(final DatabaseAccess db) {
		boolean hasFavorites=false;
		try {
			final String language=AppSettings.CurrentLanguageCode(db.context);
            final StringBuilder sb = new StringBuilder();

            sb.append(" SELECT ");
            // LIKE is case-insensitive for ASCII in SQLite, so any casing of 'not classified' is
            // shown as an empty category name.
            sb.append("ZPOI.Z_PK AS _id," +
                    "ZPOI.ZFAVORITE AS ZA_ZFAVORITE," +
                            "ZPOI.ZUSEDINTRIP AS ZA_ZUSEDINTRIP,"
                            + "ZPOI.ZLATITUDE AS ZA_ZLATITUDE," +
                            "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE," +
                            "ZPOI.ZRATING AS ZA_ZRATING," +
                            "ZPOI.ZDURATION AS ZA_ZDURATION, " +
                            "CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( " +
                            PoiQueries.coalesceTwo("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") +
                            " ) END AS ZCATEGORY_ZNAME" +
                            ",ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP," +
                            "ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES");

            sb.append(" FROM zsubject "
                    + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
       			 + " left join zpoi on zpoi.zcity=city.zidmtrip "
				 + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF "
					+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",language));
            
            sb.append(" WHERE ");  
        // Conditions on zguide and zpoi in WHERE discard rows the left joins left empty, so only
        // active, visible, non-deleted favourites in a selected guide count.
        sb.append(" zguide.zisselected=1 AND ");
        sb.append("ZPOI.zfavorite=1 ");
         sb.append(" and zpoi.zsubject=zsubject.zidmtrip ");
        sb.append(" and ZPOI.ZISACTIVE=1 ");
       sb.append(" and ifnull(zpoi.ZHIDDEN,0) !=1 ");
        sb.append(" and (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)");
            
        sb.append(" AND (ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 OR ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 )");
            
            // At most one row is fetched, because only whether a row exists matters.
            sb.append(" LIMIT 1 ");
          
                
            		try (Cursor theCursor = db.rawQuery(sb.toString(), null)) {
            			if (theCursor != null) {
            				int count = theCursor.getCount();
            				if (count > 0) {
            					hasFavorites = true;
            				}
            			}
            		}
            
        }
		
	catch(Throwable ex){
		// Any Throwable is logged and the method answers false.
		ExceptionReporter.logException(ex, false);
	}
		
		return hasFavorites;
	}

	/**
	 * -1 for both day and trip is fine here because mainTrip makes the query read them from ztrip.
	 */
	public static Poi loadMainVisit(final DatabaseAccess db) {
		return loadVisit(-1, -1, true, db);
	}

	/**
	 * Returns the accommodation POI for one day of a trip, or null when there is none. With
	 * mainTrip set, tripId and visitDayNumber are ignored and the main trip's current day is used.
	 */
	public static Poi loadVisit(final int visitDayNumber, final int tripId, final boolean mainTrip, final DatabaseAccess db) {
		Poi result = null;

		// A negative tripId is only allowed for the main trip, since otherwise there would be no
		// trip to filter on.
		if (tripId < 0 && mainTrip == false) {
			return null;
		}

		final String language=AppSettings.CurrentLanguageCode(db.context);
		try {
			String       where;
			StringBuilder sbWhere = new StringBuilder();
			if (mainTrip == true) {
				sbWhere.append(" ztrip.zismain=1 ");
			} else {
				sbWhere.append("ztrip.z_pk=");
				sbWhere.append(String.valueOf(tripId));
			}
			sbWhere.append(" AND zperiodtype.ZISACCOMMODATION=1");
			sbWhere.append(" AND ZVISIT.zdaynumber=");

			if (mainTrip == true) {
				sbWhere.append("ztrip.ZCURRENTDAYNUMBER");
			} else {
				sbWhere.append(String.valueOf(visitDayNumber));
			}

			where = sbWhere.toString();

			// a visit points to its POI by mtrip id, else by shared id, else by local id
			try (Cursor cursor = db.queryWithOrder("ztrip", " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip"
					+ " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=ZVISIT.ZPERIODTYPE " 
					+ " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI"
					+ " else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare"
					+ " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
					+ " left join zcity city on city.zidmtrip=zpoi.zcity "
					+ " left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip"
					+ " OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') "
					+ " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
					+ " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
					+ " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
					+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",language)
					+SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", language),

						PoiQueries.poiVisitProjection, where, new String[0], "ZVISIT.zdaynumber LIMIT 1")) {

        if (cursor != null) {
            if (cursor.moveToNext()) {
                // No field sets showRating here, so a POI from this method keeps the default true.
                result = new Poi(DatabaseAccess.getIntColumn(cursor, "_id"));
                result.setLatitude(CursorReader.readDouble(cursor,"ZA_ZLATITUDE"));
                result.setLongitude(CursorReader.readDouble(cursor,"ZA_ZLONGITUDE"));
                result.name = DatabaseAccess.getString(cursor, "ZA_ZNAME");

                result.categoryId = DatabaseAccess.getIntColumn(cursor, "ZCATEGORY_ZNAME");

                result.categoryName = DatabaseAccess.getString(cursor, "ZCATEGORY_ZNAME");

                result.mtripId = DatabaseAccess.getIntColumn(cursor, "ZA_ZIDMTRIP");

                result.rating = CursorReader.readFloat(cursor,"ZA_ZRATING");
                result.subjectId= DatabaseAccess.getIntColumn(cursor,"ZSUBJECT_ZIDMTRIP");
                        result.picture=  DatabaseAccess.getString(cursor,"ZA_ZPICTURE");
                result.symbol= DatabaseAccess.getString(cursor,"ZSYMBOL");
                result.type= DatabaseAccess.getString(cursor,"ZTYPE");
                result.municipality= DatabaseAccess.getString(cursor,"ZA_ZMUNICIPALITY");
			result.addressLine= DatabaseAccess.getString(cursor,"ZVISIT_ZSTART_TIME");
			result.comments= DatabaseAccess.getString(cursor,"ZVISIT_ZCOMMENTS");
			result.reservationCode= DatabaseAccess.getString(cursor,"ZVISIT_ZRESERVATION_CODE");
			result.roomType= DatabaseAccess.getString(cursor,"ZVISIT_ZTYPE_OF_ROOM");
			result.pictureId=DatabaseAccess.getIntColumn(cursor,"ZA_ZPICTURE_IDMTRIP");
			result.yelpFlag=DatabaseAccess.getString(cursor,"ZA_HAS_YELP");
			result.minRating=DatabaseAccess.getIntColumn(cursor,"ZVISIT_Z_PK");
                result.creatorId=DatabaseAccess.getIntColumn(cursor,"ZVISIT_ZCREATORID");
			}

		}
			}
		} catch (Throwable ex) {
			// Errors give null, just as when no row matches.
			ExceptionReporter.logException(ex, false);
			return null;
		}
		
		return result;

	}

	public static Poi loadFeatured(final DatabaseAccess db) {
		String language=AppSettings.CurrentLanguageCode(db.context);
		Poi result = null;

		try {
			StringBuilder fq = new StringBuilder();
			fq .append(" SELECT ");
			fq .append(" ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING ");
			fq.append(",ZPOI.Z_PK AS _id    ,ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP ");
			fq.append(" ,ZPOI.ZRATING AS ZA_ZRATING ");
			fq.append(" , "+PoiQueries.coalesceTwo("POITRANSLATION.ZNAME","ZPOI.zname")+" AS ZA_ZNAME ");

			fq.append(" ,"+SqlFragments.pictureImageColumn()+" AS ZA_ZPICTURE");
			fq.append(" ,ZPOI.ZLATITUDE AS ZA_ZLATITUDE ");
			fq.append(" ,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE ");
			fq.append("   ,ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP ");
			fq.append(" ,ZPOI.ZSUBJECT AS ZA_ZSUBJECT ");
			fq.append(" ,ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP ");
			fq.append(" ,ZSUBJECT.ZSYMBOL AS ZSYMBOL ");
			fq.append(" ,ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR ");
			// Yields the URL of the first visible yelp source for this POI, or NULL when there is
			// none.
			fq.append(" ,(select ZSOURCE.zurl FROM zsource " +
					"LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP " +
					"LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF " +
					" WHERE  ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp' " +
					"AND ( ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 ) AS ZA_HAS_YELP ");


			fq.append(" FROM " + "ztrip ");
			fq.append(" left join zguide on zguide.zisselected=1 ");
			fq.append(" left join zcity city on city.zguide=zguide.zidmtrip ");

			fq.append(" LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip");
			fq.append(" LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZVISIT.zperiodtype");
			fq.append(" LEFT JOIN ZPOI ON ");
			fq.append("  ZVISIT.ztrip = ztrip.z_pk   ");
			fq.append("   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ");
			fq.append(" and  ");
			fq.append("case when ZVISIT.ZPOI>0"); fq.append(" THEN ZPOI.zidmtrip=ZVISIT.ZPOI ");
			fq.append(" ELSE ");
			fq.append(" case when ZVISIT.zpoiidshare>0 THEN ZPOI.zidshare=ZVISIT.zpoiidshare ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal END ");
			fq.append(" END");
			fq.append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  ");

			fq.append(" "+SqlFragments.subjectConfItemJoin("zsubject.zidmtrip"));

			fq.append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", language));

			fq.append(" LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ");
			fq.append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ");
			fq.append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ");
			fq.append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ");
			// These WHERE tests on ZSUBJECTCONFITEM, ZGUIDE, ztrip and zperiodtype drop rows where
			// those left joins found nothing. Only the accommodation visit on the current day of
			// the non-template main trip is kept.
			fq .append(" WHERE ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF AND ztrip.ZISTEMPLATE!=1");
			fq.append(" AND ztrip.zismain=1  AND zperiodtype.ZISACCOMMODATION=1  ");
			fq .append(" AND ZVISIT.zdaynumber= ztrip.ZCURRENTDAYNUMBER ORDER BY ZVISIT.zdaynumber LIMIT 1 ");

			try (Cursor cursor = db.rawQuery(fq.toString(), null)) {

			if (cursor != null && cursor.moveToNext()) {

				result = new Poi(DatabaseAccess.getIntColumn(cursor,"_id") );

				result.setLatitude(CursorReader.readDouble(cursor,"ZA_ZLATITUDE"));
				result.setLongitude(CursorReader.readDouble(cursor,"ZA_ZLONGITUDE"));
				result.name=DatabaseAccess.getString(cursor,"ZA_ZNAME");

                result.mtripId=DatabaseAccess.getIntColumn(cursor, "ZA_ZIDMTRIP");

                result.rating=CursorReader.readFloat(cursor,"ZA_ZRATING");
				result.subjectId=DatabaseAccess.getIntColumn(cursor,"ZSUBJECT_ZIDMTRIP");
				result.picture=DatabaseAccess.getString(cursor,"ZA_ZPICTURE");
				// The colour text is parsed, and 0 is used when it cannot be read.
				int mainColor=CommonUtils.parseColorOr(DatabaseAccess.getString(cursor,"ZA_MAINCOLOR"),0);
				result.mainColor=mainColor;
				result.symbol=DatabaseAccess.getString(cursor,"ZSYMBOL");
				result.yelpFlag=DatabaseAccess.getString(cursor,"ZA_HAS_YELP");
				// true only when ZSHOW_RATING is exactly 1; NULL or any other value hides the
				// rating.
				result.showRating=DatabaseAccess.getIntColumn(cursor, "ZSHOW_RATING")==1;
			}
			}
		} catch (Throwable ex) {
			// Errors give null, just as when no row is found, so callers cannot tell the two
			// apart.
			ExceptionReporter.logException(ex, false);
			return null;
		}
		return result;
	}

	public static boolean isOpenOn(final Date date, final int poiIdMtripInPar, final DatabaseAccess db) {
		boolean isOpen = false;

		Cursor cursor = null;
		try {

// %1$s and %2$s: start and end of the day, %3$s: weekday column, %4$s: subject id
String sql=" select  "
		+ " ( "
		+" select count(ZOPERATIONHOURS.zidmtrip) "
		+" from ZOPERATIONHOURS "
		+"   where "
		+"  ZOPERATIONHOURS.zpoi=zpoi.zidmtrip  "
		+"   AND  ZOPERATIONHOURS.zrangetype = 'all_year' "
		+"   AND  ZOPERATIONHOURS.zstate = 'open' "
		+"   AND ZOPERATIONHOURS.%3$s=1 "
		+"  limit 1 "
		+" ) > 0 as allyearOpenPredicate "

		+" , ( "
		+" select count(ZOPERATIONHOURS.zidmtrip) "
		+" from ZOPERATIONHOURS "
		+"   where "
		+"        ZOPERATIONHOURS.zpoi=zpoi.zidmtrip  "
		+"   AND  ZOPERATIONHOURS.zrangetype = 'for_period'"
		+"  AND         ZOPERATIONHOURS.zstate = 'closed' "
		+"   AND ZOPERATIONHOURS.%3$s=1  "
		+"  AND ZOPERATIONHOURS.zstartDate <= %2$s AND ZOPERATIONHOURS.zendDate >=  %1$s"
		+" limit 1 "
		+"   ) == 0 as rangeClosedPredicate "

		+" , ( "
		+" select count(ZOPERATIONHOURS.zidmtrip) "
		+" from ZOPERATIONHOURS "
		+"   where "
		+"  ZOPERATIONHOURS.zpoi=zpoi.zidmtrip  "
		+"   AND  ZOPERATIONHOURS.zrangetype = 'on_date'"
		+"  AND         ZOPERATIONHOURS.zstate = 'closed' "
		+"   AND ZOPERATIONHOURS.zondate BETWEEN %1$s AND %2$s "
		+"  limit 1 "
		+" ) == 0 as dayClosedPredicate "

		+" "
		+" , ( "
		+" select count(ZOPERATIONHOURS.zidmtrip) "
		+" from ZOPERATIONHOURS "
		+"   where "
		+"  ZOPERATIONHOURS.zpoi=zpoi.zidmtrip  "
		+"   AND  ZOPERATIONHOURS.zrangetype = 'for_period'"
		+"  AND         ZOPERATIONHOURS.zstate = 'open' "
		+"   AND ZOPERATIONHOURS.%3$s=1  "
		+"  AND ZOPERATIONHOURS.zstartDate <= %2$s AND ZOPERATIONHOURS.zendDate >=  %1$s"
		+" limit 1 "
		+"   ) >0 as rangeOpenPredicate "

		+" , ( "
		+" select count(ZOPERATIONHOURS.zidmtrip) "
		+" from ZOPERATIONHOURS "
		+"   where "
		+"        ZOPERATIONHOURS.zpoi=zpoi.zidmtrip  "
		+"   AND  ZOPERATIONHOURS.zrangetype = 'on_date'"
		+"  AND         ZOPERATIONHOURS.zstate = 'open' "
		+"   AND ZOPERATIONHOURS.zondate BETWEEN %1$s AND %2$s "
		+"  limit 1 "
		+" ) > 0 as dayOpenPredicate "

		 +", ( "
		 +" select count(ZOPERATIONHOURS.zidmtrip) "
		 +" from ZOPERATIONHOURS "
		 +"   where "
		 +"        ZOPERATIONHOURS.zpoi=zpoi.zidmtrip  "
		 +"  "
		 +"  limit 1 "
		 +" )<=0   as noOperationHours "

		+" from  zsubject "
		+"         LEFT JOIN "
		+"         ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject "
		+"         LEFT JOIN "
		+"         zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf "
		+"         LEFT JOIN "
		+"         ZCITY CITY ON zguide.zidmtrip = CITY.zguide "
		+"         LEFT JOIN "
		+"         zpoi ON zpoi.zcity = city.zidmtrip AND "
		+"                  zsubject.zidmtrip = zpoi.zsubject "
		+"   left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
		+"  where "
		+"   zguide.zisselected=1  and zpoi.zsubject= %4$s and zcategory.ZISSELECTED=1   AND ( "
		 +" noOperationHours=1 or" +
			" ( allyearOpenPredicate=1 AND rangeClosedPredicate=1 AND dayClosedPredicate=1) "
		 +" OR  (rangeOpenPredicate=1 AND dayClosedPredicate=1) "
			+" OR dayOpenPredicate=1" +
		 ") "
		+" limit 1 ";
			// A POI counts as open when any POI of the subject, in the selected guide and a
			// selected category, has no ZOPERATIONHOURS rows at all; or is open all year on this
			// weekday with no closed period or closed date; or has an open period on this weekday
			// with no closed date; or has an open entry on this exact date. So an open date
			// overrides every closure, a closed date blocks all-year and period openings, and a
			// closed period blocks only the all-year opening.
			StringBuilder theSb = new StringBuilder(sql);

			// The calendar uses the default time zone, so the day bounds and the weekday are those
			// of the device's local day.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			Date localDate=calendar.getTime();
			Date date2 = DateUtil.dayMinimumDate(localDate);

			Date date3 = DateUtil.dayMaximumDate(localDate);

			// Date.getTime() gives epoch milliseconds, so zstartDate, zendDate and zondate are
			// compared in milliseconds.
			long seconds = date2.getTime();
			long seconds2 = date3.getTime();
			int theWeekDay = calendar.get(Calendar.DAY_OF_WEEK);

			// DAY_OF_WEEK is always 1 to 7 and every value has a case, so weekDay is never left
			// empty.
			String weekDay="";
			switch (theWeekDay){
				case Calendar.MONDAY:{
					weekDay="ZMONDAY";
					break;
				}
				case Calendar.TUESDAY:{
					weekDay= "ZTUESDAY";
					break;
				}
				case Calendar.WEDNESDAY:{
					weekDay= "ZWEDNESDAY";
					break;
				}
				case Calendar.THURSDAY:{
					weekDay= "ZTHURSDAY";
					break;
				}
				case Calendar.FRIDAY:{
					weekDay="ZFRIDAY";
					break;
				}
				case Calendar.SATURDAY:{
					weekDay= "ZSATURDAY";
					break;
				}
				case Calendar.SUNDAY:{
					weekDay= "ZSUNDAY";
					break;
				}
			}

			// The format arguments fill the placeholders in order: %1$s start of day, %2$s end of
			// day, %3$s weekday column name, %4$s the id compared with zpoi.zsubject.
			cursor = db.rawQuery(String.format(theSb.toString(), seconds, seconds2,weekDay,poiIdMtripInPar ), null);

			// The query ends with LIMIT 1, so a first row exists only when at least one POI
			// matches.
			if (cursor != null && cursor.moveToFirst()) {

				if(cursor.getCount()>0) {
					isOpen = true;
				}else{
					isOpen = false;
				}
			}
		}catch(Exception ex){
			// Any failure is logged and reported as closed.
			ExceptionReporter.logException(ex, false);
			return false;
		}
		finally {
			CommonUtils.closeCursor(cursor);
		}
		return isOpen;
	}

	public final static class DateFlag {
		final Date    date;
		final boolean flag;

		public DateFlag(boolean isOn, final Date myDate) {
			this.flag = isOn;
			this.date = myDate;

		}

	}

	public final  HashMap<Date,Boolean> dateFlags=new HashMap<>();

	/**
	 * Returns null when building the JSON fails. The fax field is sent under the key
	 * poi_user_email.
	 */
	public final String toJson() {
		final c_2 json = new c_2();
		try {
			json.put("iphone_poi_id", this.localId);
			json.put("subject_id", subjectId);
			json.put("category_id", categoryId);
			json.put("latitude", this.getLatitude());
			json.put("longitude", this.getLongitude());
			json.put("name", name);
			json.put("description", description);
			json.put("phone", phone);
			json.put("zip", zip);
			json.put("street", street);
			json.put("email", email);
			json.put("house_no", houseNumber);
			json.put("poi_user_email", fax);

			return json.toString();
		} catch (final Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * other must not be null; distanceToLocation is the variant that accepts null.
	 */
	public final double distanceTo(final Poi other) {
		return GeoUtils.distanceMeters(this.getLatitude(), this.getLongitude(), other.getLatitude(), other.getLongitude());
	}

	public final double distanceToLocation(final a_2 other) {
		// null gives 0, the same result as for two identical points.
		if (other == null) {
			return 0;
		}

		return GeoUtils.distanceMeters(this.getLatitude(), this.getLongitude(), other.getLatitude(), other.getLongitude());
	}
}
