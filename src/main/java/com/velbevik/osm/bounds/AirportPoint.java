/*
 * Map point built for POIs, search results and journal entries, with static lookups of gate POIs
 * in a guide whose sku is the lower-cased country code followed by "_airport". findAirport tries
 * up to three queries in turn and accepts the first one that returns exactly one row.
 * loadAirportLocations collects coordinates from the city-area query, and collectAirports turns
 * the guide's subject-1045 POIs into overlay items. Each lookup logs exceptions and closes its
 * cursor.
 */
package com.velbevik.osm.bounds;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SqlFragments;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Poi;
import com.velbevik.model.search.SearchLocation;
import com.velbevik.osm.views.mapview.AirportOverlay;
import com.velbevik.osm.views.mapview.PoiOverlayItem;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.voyage.model.JournalEntry;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.android.maps.overlay.OverlayItem;

/**
 * Map point built from a Poi, a SearchLocation or a database row. Equality uses groupId and id
 * only.
 */
public final class AirportPoint extends MapPoint {

	public String title;
	public String subtitle;
	public int categoryId;
	public int groupId;
	public int nodeIndex;
	public int altIndex;
	public boolean isConnected;
	public boolean isSelected;
	public String countryCode;
	public String tileName;
	public String reference;
	public String origin;
	public String poiField;

	public AirportPoint() {
	}

	public AirportPoint(double latitude, double longitude) {
		super(latitude, longitude);
	}

	public AirportPoint(Poi poi) {
		super(poi);
		this.nodeIndex = poi.lastIndex;
		this.altIndex = poi.sortPosition;
		isConnected = false;
	}

	public AirportPoint(SearchLocation location) {
		super(location.getLatitude(), location.getLongitude());
		title = location.title;
		// width carries the search result's subject id, which the label rule below also reads.
		width = location.subjectId;
		reference = location.reference;
		categoryId = location.categoryId;
		origin = location.origin;
		// categories 1 and 7 and subject 900002 are named by their label
		if (categoryId == 1 || categoryId == 7 || width == 900002) {
			name = location.label;
		} else {
			name = location.name;
		}
	}

	/**
	 * Point for a journal entry: title holds the entry's local id (the marker key), width, height
	 * and phone the subject id, colour and symbol as for POIs, and poiField the picture file.
	 */
	public AirportPoint(JournalEntry entry) {
		super(entry.getLatitude(), entry.getLongitude());
		id = entry.typeId;
		title = entry.uuid;
		name = entry.caption;
		code = entry.caption;
		width = entry.sourceId;
		height = entry.retryCount;
		phone = entry.description;
		poiField = entry.photoPath;
	}

	/**
	 * Copied from findAirport's located argument; collectAirports sets it to false.
	 */
	public boolean isLocated;


		/**
		 * Every match is named with R.string.Gate_STRING formatted with the full stateCode. The
		 * method returns null when no query yields exactly one row or when an exception is caught.
		 */
		public static AirportPoint findAirport(String stateCode, String countryCode, String cityname, boolean located, DatabaseAccess dbIn) {
			Cursor cursor = null;
			try {
				AirportPoint resultPoi;
				// parseDms gives 1 when stateCode starts with an ASCII letter and 0 otherwise, so
				// only codes such as "A12" (not "12") get the exact-name query first.
				if (parseDms(stateCode) > 0) {
					cursor = dbIn.rawQuery(" select distinct zpoi.z_pk ,zpoi.zlatitude,zpoi.zlongitude  from zguide " +
									" left join zcity on zguide.zidmtrip=zcity.zguide  "+
									" left join zpoi on zpoi.zcity=zcity.zidmtrip " + SqlFragments.poiTranslationIdJoin("zpoi.zidmtrip") +
									" where  zguide.zsku=?  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and (zpoi.zname=? or POITRANSLATION.zname=?)",
							new String[] {countryCode.toLowerCase() + "_airport", stateCode, stateCode});
					// A single row is required; two or more matches count as a miss and fall
					// through to the next query.
					if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
						resultPoi = new AirportPoint(cursor.getDouble(1), cursor.getDouble(2));
						resultPoi.id =  cursor.getInt(0);
						resultPoi.name = dbIn.context.getString(R.string.Gate_STRING, stateCode);
						resultPoi.isLocated = located;
						resultPoi.countryCode = countryCode;
						return resultPoi;
					}else{
						// Closed here because cursor is reassigned below, and finally closes only
						// the last one.
						CommonUtils.closeCursor(cursor);
					}
				}
				// Second try: a POI whose name matches stateCode inside a city area whose name
				// contains cityname.
				cursor = queryAirportArea(stateCode, countryCode, cityname, dbIn);
				if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
					resultPoi = new AirportPoint(cursor.getDouble(1), cursor.getDouble(2));
					resultPoi.id = (cursor.getInt(0));
					resultPoi.name = dbIn.context.getString(R.string.Gate_STRING, stateCode);
					resultPoi.isLocated = located;
					resultPoi.countryCode = countryCode;
				} else {
					CommonUtils.closeCursor(cursor);
					// The third try uses only the leading letters ("B12" becomes "B") and looks
					// only at cities with no sub-areas and at POIs outside any area.
					final String parsedStateCode = leadingWord(stateCode);
					cursor = dbIn.rawQuery(" select  distinct zpoi.z_pk  , zpoi.zlatitude,zpoi.zlongitude  " +
									" from zguide  "+
									" left join zcity on zguide.zidmtrip=zcity.zguide  " +
									"left join zpoi on zpoi.zcity=zcity.zidmtrip "  + SqlFragments.poiTranslationIdJoin("zpoi.zidmtrip") +
									" where  zguide.zsku=?  and (select count(cityarea.zidmtrip) from zcity cityarea " +
									"        WHERE   cityarea.zparentregion = zcity.zidmtrip ) <1  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and (zpoi.zcityarea is null or zpoi.zcityarea<1) and (zpoi.zname=? or POITRANSLATION.zname=?) ",
							new String[] {countryCode.toLowerCase() + "_airport", parsedStateCode, parsedStateCode});
					if ( cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
						resultPoi = new AirportPoint(cursor.getDouble(1), cursor.getDouble(2));
						resultPoi.id =(cursor.getInt(0));
						resultPoi.name = dbIn.context.getString(R.string.Gate_STRING, stateCode);
						resultPoi.isLocated = located;
						resultPoi.countryCode = countryCode;
					}else{
						CommonUtils.closeCursor(cursor);
						return null;
					}
				}
				return resultPoi;
			} catch (Exception exception) {
				ExceptionReporter.logException(exception, false);
			}finally {
				// Runs on every return, including the early returns inside try.
				CommonUtils.closeCursor(cursor);
			}
			return null;
		}

	/**
	 * The pattern is anchored at the start of the input, and DOTALL does not make ^ match at line
	 * starts, so find succeeds at most once. The count is therefore 0 or 1, or -1 if matching
	 * throws, as it does with a null code.
	 */
	private static int parseDms(String stateCode) {
		try {
			final Matcher matcher = Pattern.compile("^[A-Za-z]+",Pattern.DOTALL).matcher(stateCode);
			int index = 0;
			while (matcher.find())
				index++;

			return index;
		 }catch(Exception exception){
			ExceptionReporter.logException(exception, false);
		}
		return -1;
	}

	private static Cursor queryAirportArea(String stateCode, String countryCode, String cityname, DatabaseAccess dbIn) {
		// The city-area name is matched with %cityname% on the base table but with cityname as
		// given on the translation. The POI base name is matched with LIKE stateCode without
		// wildcards, so both of those must match whole.
		return dbIn.rawQuery(" select  distinct zpoi.z_pk ,zpoi.zlatitude,zpoi.zlongitude  from zguide " +
						" left join zcity city on city.zguide=zguide.zidmtrip  " +
						"left join zcity cityarea on cityarea.zparentregion=city.zidmtrip " +
						" left join zpoi on zpoi.zcityarea=cityarea.zidmtrip "
						+ SqlFragments.poiTranslationIdJoin("zpoi.zidmtrip")
						+ SqlFragments.cityAreaTranslationJoin("cityarea.zidmtrip")
			+ " where  zguide.zsku=?  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and (cityarea.zname like ? or CITYAREATRANSLATION.zname like ?)  " +
						"and (zpoi.zname like ?  or POITRANSLATION.zname=? )",
				new String[] {countryCode.toLowerCase() + "_airport", "%"+cityname+"%" , cityname, stateCode, stateCode});
	}

	/**
	 * Returns the leading run of ASCII letters, or the input unchanged when it starts with
	 * anything else; a null input is logged and returned as null.
	 */
	private static String leadingWord(String submittedInput) {
			try {
		final Matcher matcher = Pattern.compile("^[A-Za-z]+",Pattern.DOTALL).matcher(submittedInput);
			if (matcher.find())
				return matcher.group();
			 }catch(Exception exception){
			ExceptionReporter.logException(exception, false);
		}
		return submittedInput;
	}

	public static void loadAirportLocations(ArrayList<GeoPoint> pointCollection, String stateCode, String countryCode, String cityname, AbstractMapFragment mapFragment, DatabaseAccess dbIn) {
		try (Cursor cursor = queryAirportArea(stateCode, countryCode, cityname, dbIn)) {
			// Stops early once the fragment is null or its activity is gone, leaving the points
			// read so far in pointCollection.
			while (cursor != null && cursor.moveToNext() && mapFragment != null && !mapFragment.isActivityGone()) {
				pointCollection.add(new GeoPoint( cursor.getDouble(1), cursor.getDouble(2)));
			}
		}catch(Exception e){
			ExceptionReporter.logException(e, false);
		}
	}

	/**
	 * The result is always null; the points go into dest as PoiOverlayItem objects sized with the
	 * overlay's gateTextSize.
	 */
	public static AirportPoint collectAirports(List<OverlayItem> dest, String pk,AirportOverlay overlay, DatabaseAccess dataBaseAccess) {
		try (Cursor cursor = dataBaseAccess.rawQuery(" select zpoi.zlatitude ,zpoi.zlongitude ,zpoi.zname ,zpoi.z_pk  " +
				" from zguide " +
				" left join zcity on zguide.zidmtrip=zcity.zguide  " +
				"left join zpoi on zpoi.zcity=zcity.zidmtrip " +
				" where  zguide.zsku= ?  and zpoi.zsubject=1045",
				new String[] { pk.toLowerCase() + "_airport" })){
			while (cursor != null && cursor.moveToNext() && overlay != null && !overlay.B) {
				final AirportPoint pos = new AirportPoint( cursor.getDouble(0),cursor.getDouble(1));
				pos.id =(cursor.getInt(3));
				pos.name = cursor.getString(2);
				pos.isLocated = false;
				final PoiOverlayItem overlayItem = new PoiOverlayItem(overlay, pos, overlay.gateTextSize);
				// Items already in dest are not added again.
				if (!dest.contains(overlayItem))
					dest.add(overlayItem);
			}
		}catch (Exception e){
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * Coordinates and names are ignored; only groupId and id decide equality.
	 */
	@Override
	public final boolean equals(Object object) {
		if (object == null || !(object instanceof AirportPoint)) {
			return false;
		}
		final AirportPoint airport = (AirportPoint) object;
		if (this.groupId == airport.groupId && this.id == airport.id) {
			return true;
		} else {
			return false;
		}
	}

}
