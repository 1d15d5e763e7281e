/*
 * Reads and writes map bounding boxes for guides, cities, city areas and destinations, kept in the
 * ZBOUNDINGBOX table and reached through DatabaseAccess, and converts them to and from the SDK and
 * Google Maps box types. Most lookups build a SQL query, move to the first row, turn it into a
 * BoundingBox with fromCursor, and return null when there is no row or an exception is logged.
 * getDefaultBox keeps its result in MapManager.tileSource, so later calls return that shared
 * instance without querying again. Instance methods give the centre, radius, containment tests and
 * converted forms of one box's four edges.
 */
package com.velbevik.osm.bounds;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.query.BoundingBoxProjection;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.dialog.ItemPickerDialog;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.routing.SKRouteAdvice;

import org.json.JSONObject;
import org.mapsforge.geo.GeoPoint;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BoundingBox implements Serializable {

	/**
	 * Sole identity used by equals; fromCursor fills it from CITY_ID, and boxes built by the edge
	 * constructors keep 0.
	 */
	public int cityId;

	/**
	 * Read through getTile, which falls back to defaultTile when this is blank.
	 */
	private String tile;

	/**
	 * Set by fromCursor when the model type is "city_area", ignoring case.
	 */
	public boolean cityArea = false; // true si cityarea
	/**
	 * fromCursor clears this for both "city" and "city_area" rows, so it stays true for guide,
	 * Destination and any other type.
	 */
	public boolean guide = true; // false si city ou cityarea

	/**
	 * The four edges are public and mutable; hasArea, getCenter, contains and the converters all
	 * expect min values strictly below max values.
	 */
	public double minLatitude;
	public double maxLatitude;
	public double maxLongitude;
	public double minLongitude;

	/**
	 * fromCursor rounds the stored zoom values up, so 12.2 becomes 13 and 12.0 stays 12.
	 */
	public int minZoom;
	public int maxZoom;

	public String defaultTile;
	/**
	 * Filled from the CITYAREA_zparentregion column, which is the parent city of a city-area row.
	 */
	public int parentRegion;

	/**
	 * Lazy cache for getCenter; fromCursor may fill it from the stored centre columns before any
	 * call.
	 */
	private GeoPoint center;

    public BoundingBox() {
    }

    /**
     * Arguments are ordered min latitude, max latitude, min longitude, max longitude; every other
     * field keeps its default.
     */
    public BoundingBox(final double minLatitude, final double maxLatitude, final double minLongitude,
                       final double maxLongitude) {
        this.minLatitude = minLatitude;
		this.maxLatitude = maxLatitude;
		this.minLongitude = minLongitude;
		this.maxLongitude = maxLongitude;
    }

    public BoundingBox(SKBoundingBox bou) {
		// The SDK box is corner-based: bottom-right latitude is the minimum, top-left latitude the
		// maximum, top-left longitude the minimum and bottom-right longitude the maximum.
		this(bou.getBottomRight().getLatitude(), bou.getTopLeft().getLatitude(),
				bou.getTopLeft().getLongitude(), bou.getBottomRight().getLongitude()
		);
	}

	public BoundingBox(JSONObject o) {
		// optDouble yields NaN for a missing or non-numeric key; with a NaN edge hasArea is false,
		// so getCenter returns null.
		this(o.optDouble("lat_min"), o.optDouble("lat_max"),
				o.optDouble("lon_min"), o.optDouble("lon_max")
		);
	}

	/**
	 *
	 * @param coords points pour lesquels on veut la bbox
	 * @return la bounding box qui contient tous les points
	 */
	public static SKBoundingBox boundingBoxOfCoordinates(List<SKCoordinate> coords) {
		// Grows the extremes one point at a time and returns the SDK corner pair: top-left
		// (maxLat, minLon), bottom-right (minLat, maxLon). For points (48.1, 2.3) and (48.9, 2.6)
		// this gives top-left (48.9, 2.3) and bottom-right (48.1, 2.6). An empty list leaves the
		// starting sentinel values in the result.
		double minLat = 10000d;
		double maxLat = -10000d;
		double minLon = 10000d;
		double maxLon = -1000d;
		for (int i = 0; i < coords.size(); i++) {
			SKCoordinate coordinate = coords.get(i);
			double lat = coordinate.getLatitude();
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);

			double lon = coordinate.getLongitude();
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}
		return new SKBoundingBox(GeoPoint.create(maxLat, minLon),
				GeoPoint.create(minLat, maxLon));
	}

	// ne prend en compte que les deux premiers points
    public static SKBoundingBox boundingBoxOfCoordinateArray(SKCoordinate... coords) {
        // The array must hold at least two coordinates, or indexing throws; anything past index 1
        // has no effect on the result.
        double minLat = 10000d;
        double maxLat = -10000d;
        double minLon = 10000d;
        double maxLon = -1000d;
        for (int i = 0; i < 2; i++) {
            SKCoordinate coordinate = coords[i];
            double lat = coordinate.getLatitude();
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);

            double lon = coordinate.getLongitude();
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
        }
        return new SKBoundingBox(GeoPoint.create(maxLat, minLon),
                GeoPoint.create(minLat, maxLon));
    }

	/**
	 * Same extreme scan as boundingBoxOfCoordinates, using each annotation's location; every
	 * annotation must return a non-null coordinate.
	 */
	public static SKBoundingBox boundingBoxOfItems(List<MapAnnotation> list){
		double minLat = 10000d;
		double maxLat = -10000d;
		double minLon = 10000d;
		double maxLon = -1000d;
		for (int i = 0; i < list.size(); i++) {
			SKCoordinate coordinate = list.get(i).getLocation();
			double lat = coordinate.getLatitude();
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);

			double lon = coordinate.getLongitude();
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}
		return new SKBoundingBox(GeoPoint.create(maxLat, minLon),
				GeoPoint.create(minLat, maxLon));
	}

	/**
	 * Pour avoir la bounding box d'un calcul d'itineraire on prends en compte le départ et l'arrivée
	 * des objectifs
	 */
	public static SKBoundingBox boundingBoxWithEnds(List<SKRouteAdvice> advices,SKCoordinate start,SKCoordinate end) {
		// Start and end are folded in before any advice, so the box covers both ends of the route
		// even when the advice list is empty. For example, start (45.0, 5.0) and end (45.5, 4.8)
		// with no advices give top-left (45.5, 4.8) and bottom-right (45.0, 5.0).
		double minLat = 10000d;
		double maxLat = -10000d;
		double minLon = 10000d;
		double maxLon = -1000d;

		minLat = Math.min(minLat, start.getLatitude());
		maxLat = Math.max(maxLat, start.getLatitude());
		minLon = Math.min(minLon, start.getLongitude());
		maxLon = Math.max(maxLon, start.getLongitude());

		minLat = Math.min(minLat, end.getLatitude());
		maxLat = Math.max(maxLat, end.getLatitude());
		minLon = Math.min(minLon, end.getLongitude());
		maxLon = Math.max(maxLon, end.getLongitude());

		for (int i = 0; i < advices.size(); i++) {
			SKCoordinate coordinate = advices.get(i).getAdvicePosition();
			double lat = coordinate.getLatitude();
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);

			double lon = coordinate.getLongitude();
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}
		return new SKBoundingBox(GeoPoint.create(maxLat, minLon),
				GeoPoint.create(minLat, maxLon));
	}

	/**
	 * Covers only the advice positions; an empty list returns the starting sentinel values.
	 */
	public static SKBoundingBox boundingBoxOfAdvices(List<SKRouteAdvice> advices) {
		double minLat = 10000d;
		double maxLat = -10000d;
		double minLon = 10000d;
		double maxLon = -1000d;
		for (int i = 0; i < advices.size(); i++) {
			SKCoordinate coordinate = advices.get(i).getAdvicePosition();
			double lat = coordinate.getLatitude();
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);

			double lon = coordinate.getLongitude();
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}
		return new SKBoundingBox(GeoPoint.create(maxLat, minLon),
				GeoPoint.create(minLat, maxLon));
	}

    /**
     * Clears the main-city markers, the main city of the guides and the map's selected polyline
     * inside one transaction; a null accessor makes it a no-op.
     */
    public static void resetState(DatabaseAccess ad) {

        if(ad == null){
            return;
        }

        try {
            ad.beginTransaction();
			CityQueries.clearMainCities(ad);
			GuideQueries.updateMainCity(null, ad);
			MapManager.obtain(ad.context).selectedPolyline = null;
		} catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            ad.setTransactionSuccessful();
            ad.endTransaction();
        }

	}

    /**
     * Looks up the box that stands for the guide whose sku is code, with the same three-way choice
     * as findSelectedBox.
     */
    public static BoundingBox selectByGuide(String code, DatabaseAccess ad) {

        String lang = AppSettings.getLanguageCode(ad.context);

        try {
            String TABLE_BOUNDINGBOX = "ZBOUNDINGBOX";
            // The inner CASE picks the box kind from the guide's flags: with the city-area filter,
            // the main city area whose parent city belongs to this guide; with the city filter, a
            // main city box, also tied to the guide through CITYPARENT; otherwise the guide's own
            // box, matched on model id.
            String sqlrq = " SELECT "
                    + PoiQueries.joinColumns(BoundingBoxProjection.getProjection(ad.context))
                    + " FROM " + TABLE_BOUNDINGBOX
                    + "  LEFT JOIN zguide ON zguide.zsku=?"
                    + SqlFragments.cityJoins(TABLE_BOUNDINGBOX + ".ZMODELID", lang)
                    + SqlFragments.cityAreaJoins(TABLE_BOUNDINGBOX + ".ZMODELID", lang)
                    + SqlFragments.guideTranslationJoin(lang)
                    + " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip "
                    + " WHERE "
                    + " " + TABLE_BOUNDINGBOX + ".ZMODELID>0 "
                    + " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN "
                    + "CITYAREA.zismain=1 AND " + TABLE_BOUNDINGBOX + ".zmodeltype='city_area' AND "
                    + "CITYPARENT.zguide=zguide.zidmtrip "
                    + " ELSE "
                    + " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN CITY.zismain=1 AND " + TABLE_BOUNDINGBOX + ".zmodeltype='city' AND "
                    + "CITYPARENT.zguide=zguide.zidmtrip "
                    + " ELSE zguide.zidmtrip=" + TABLE_BOUNDINGBOX + ".zmodelid AND " + TABLE_BOUNDINGBOX + ".zmodeltype='guide' END "
                    + " end) ";

            // The single placeholder is the zguide.zsku join, so code is bound there; only the
            // first matching row is read.
            try (Cursor c = ad.rawQuery(sqlrq, new String[]{String.valueOf(code)})) {
                if (c != null && c.moveToFirst()) {
                    return fromCursor(c);
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * créer un BoundingBox à partir du curseur
     */
    private static BoundingBox fromCursor(Cursor c) {
        // Reads columns by the aliases of BoundingBoxProjection, so every name used here must
        // exist in that projection or getColumnIndex fails.
        BoundingBox result = new BoundingBox();

        // The model type decides both flags: "city_area" sets cityArea and clears guide, "city"
        // clears guide only, and any other type leaves guide true.
        result.cityArea = "city_area".equalsIgnoreCase(c.getString(c.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")));

        result.guide = true;
        if("city".equalsIgnoreCase(c.getString(c.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")))) {
            result.guide = false;
        }else if(result.cityArea) {
            result.guide = false;
        }

        result.cityId = c.getInt(c.getColumnIndex("CITY_ID"));
        // BigDecimal with ROUND_CEILING rounds up to a whole zoom, for example 14.01 becomes 15.
        result.minZoom = new BigDecimal(c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZMINZOOM"))).setScale(0, BigDecimal.ROUND_CEILING).intValue();
        result.maxZoom = new BigDecimal(c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZMAXZOOM"))).setScale(0, BigDecimal.ROUND_CEILING).intValue();

        Double latToAssign = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
        if (latToAssign == null) {
            latToAssign = -500d;
        }
        Double lonToAssign = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));
        if (lonToAssign == null) {
            lonToAssign = -500d;
        }
        // The centre is cached only when both coordinates differ from -500; otherwise getCenter
        // computes it from the edges later.
        if (latToAssign != -500d && lonToAssign != -500d) {
            result.center = new GeoPoint(latToAssign, lonToAssign);
        }
        result.maxLatitude = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZMAXLATITUDE"));
        result.maxLongitude = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZMAXLONGITUDE"));

        result.minLatitude = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZMINLATITUDE"));
        result.minLongitude = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZMINLONGITUDE"));

        // May be blank; getTile then substitutes defaultTile.
        result.tile = c.getString(c.getColumnIndex("ZBOUNDINGBOX_TILE"));

        result.parentRegion = c.getInt(c.getColumnIndex("CITYAREA_zparentregion"));

        return result;
    }

    /**
     * Marks one city area as main, and only when the guide has no main city area of the given
     * region type yet. The area must have the guide's first city as parent and is the first area
     * of that region type in zname order, so repeating the call changes nothing once a main area
     * exists. The five bound values follow the placeholders in order: region type sku, guide sku,
     * guide sku, region type sku, guide sku.
     */
    public static void markMainCity(String olderGuideCode, String uriRegionTypeId, DatabaseAccess ad) {
		ad.execSqlNow(" update zcity set zismain=1"
				+ " WHERE "
				+ " (SELECT cityarea.zidmtrip FROM zguide"
				+ " LEFT JOIN zregiontype ON zregiontype.zsku=? "
				+ " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
				+ " LEFT JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip "
				+ " AND zregiontype.zidmtrip=cityarea.zregiontype "
				+ " WHERE "
				+ " cityarea.zismain=1 "
				+ " AND zguide.zsku = ? "
				+ " limit 1 ) is null "
				+ " AND zparentregion =( SELECT zcity.zidmtrip FROM zguide"
				+ " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip"
				+ " WHERE zguide.zsku = ? "
				+ " limit 1 "
				+ " ) "
				+ " AND zidmtrip = (SELECT cityarea.zidmtrip FROM zguide "
				+ " LEFT JOIN zregiontype ON zregiontype.zsku=? "
				+ " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
				+ " LEFT JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip"
				+ " AND zregiontype.zidmtrip=cityarea.zregiontype "
				+ " WHERE "
				+ " zguide.zsku = ? "
				+ " order by cityarea.zname "
				+ " limit 1) ",
				new String[]{String.valueOf(uriRegionTypeId), olderGuideCode, olderGuideCode,
						String.valueOf(uriRegionTypeId), olderGuideCode});

    }

	/**
	 * Finds the box that contains the point, using the same edges as contains(double, double):
	 * exclusive at the minimum, inclusive at the maximum. A null point, a point out of bounds, no
	 * match or an exception all lead to getDefaultBox.
	 */
	public static BoundingBox findForLocation(GeoPoint geoPoint, DatabaseAccess ad) {

		try {
			if (geoPoint != null && geoPoint.isInBounds()) {

				double lon = geoPoint.getLongitude();
				double lat = geoPoint.getLatitude();

				// Latitude and longitude are written into the SQL as decimal text; the CASE keeps
				// only boxes of the kind the selected guide filters on: city_area, city or guide.
				String where = " ZBOUNDINGBOX.ZMODELID>0 "
						+ " AND " + lat + " > ZBOUNDINGBOX.ZMINLATITUDE"
						+ " AND " + lat + " <= ZBOUNDINGBOX.ZMAXLATITUDE"
						+ " AND " + lon + " > ZBOUNDINGBOX.ZMINLONGITUDE"
						+ " AND " + lon + " <= ZBOUNDINGBOX.ZMAXLONGITUDE"
						+ " AND "
						+ " ( CASE " +
						"WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city_area' ELSE  " +
						"CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city' else ZBOUNDINGBOX.zmodeltype='guide' END " +
						" END) ";

				// With several matches the lowest city-area position wins when the guide has the
				// city-area filter, and the lowest city position otherwise.
				BoundingBox res = selectBox(where, "    ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN cityarea.zposition ELSE city.zposition END )  asc ", ad);
				if (res != null) {
					return res;
				}
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}

		// échec du filtre par coordonnées : charger le résultat de la requête de model guide ou destination
		return getDefaultBox(ad);

	}

	/**
	 * Memoised in MapManager.tileSource: once a non-null box is stored it is returned as is, while
	 * a null result is stored too and the lookup runs again on the next call.
	 */
	public static BoundingBox getDefaultBox(DatabaseAccess ad) {
		BoundingBox defaultBox = MapManager.obtain(ad.context).tileSource;
		if (defaultBox != null) {
			return defaultBox;
		}

		// getInstance runs before the static appName is read; its return value is not used.
		AppSettings2.getInstance(ad.context);
		if (GuideQueries.isEmptyOrGhostCity(AppSettings2.appName)) {
			// For an empty or ghost-city app name the Destination box for the configured category
			// id is used; LIMIT 1 is carried inside the where text handed to selectBox, and the
			// null order leaves row order to the database.
			defaultBox = selectBox(" ZBOUNDINGBOX.ZMODELID = " + AppSettings2.getCategoryId(ad.context) + " AND ZBOUNDINGBOX.ZMODELTYPE = 'Destination' LIMIT 1 ", null, ad);
		} else {
			defaultBox = findSelectedGuideBox(ad);
		}
		MapManager.obtain(ad.context).tileSource = defaultBox;
		return defaultBox;
	}

	/**
	 * Returns the guide-type box of the guide flagged zisselected=1 and ignores the city and
	 * city-area filters that findSelectedBox applies.
	 */
	public static BoundingBox findSelectedGuideBox(DatabaseAccess ad) {
		String lang = AppSettings.getLanguageCode(ad.context);

		try {
			String TABLE_BOUNDINGBOX = "ZBOUNDINGBOX";
			String sqlrq = " SELECT "
					+ PoiQueries.joinColumns(BoundingBoxProjection.getProjection(ad.context))
					+ " FROM " + TABLE_BOUNDINGBOX
					+ "  left join zguide on zguide.zisselected=1 "
					+ SqlFragments.cityJoins(TABLE_BOUNDINGBOX + ".ZMODELID", lang)
					+ SqlFragments.cityAreaJoins(TABLE_BOUNDINGBOX + ".ZMODELID", lang)
					+ SqlFragments.guideTranslationJoin(lang)
					+ " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip "
					+ " WHERE "
					+ " " + TABLE_BOUNDINGBOX + ".ZMODELID>0 "
					+ " and zguide.zidmtrip=" + TABLE_BOUNDINGBOX + ".zmodelid "
					+ " AND " + TABLE_BOUNDINGBOX + ".zmodeltype='guide'";

			try (Cursor c = ad.rawQuery(sqlrq, null)) {
				if (c != null && c.moveToFirst()) {
					return fromCursor(c);
				}
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * Returns null when no box is selected, and also when the box has no stored centre and no
	 * positive area.
	 */
	public static GeoPoint getSelectedCenter(DatabaseAccess ad) {
		BoundingBox b = BoundingBox.findSelectedBox(ad);
		if (b != null) {
			return b.getCenter();
		}
		return null;
	}
    /**
     * Same choice of box kind as selectByGuide but for the guide flagged zisselected=1; in the
     * city-filter branch it does not require the city to belong to that guide through CITYPARENT.
     */
    public static BoundingBox findSelectedBox(DatabaseAccess ad) {

        String lang = AppSettings.getLanguageCode(ad.context);

        try {
            String TABLE_BOUNDINGBOX = "ZBOUNDINGBOX";
            String sqlrq = " SELECT "
                    + PoiQueries.joinColumns(BoundingBoxProjection.getProjection(ad.context))
                    + " FROM " + TABLE_BOUNDINGBOX
                    + "  left join zguide on zguide.zisselected=1 "
                    + SqlFragments.cityJoins(TABLE_BOUNDINGBOX + ".ZMODELID", lang)
                    + SqlFragments.cityAreaJoins(TABLE_BOUNDINGBOX + ".ZMODELID", lang)
                    + SqlFragments.guideTranslationJoin(lang)
                    + " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip "
                    + " WHERE "
					+ " " + TABLE_BOUNDINGBOX + ".ZMODELID>0 "
					+ " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN "
					+ "CITYAREA.zismain=1 AND " + TABLE_BOUNDINGBOX + ".zmodeltype='city_area' AND "
					+ "CITYPARENT.zguide=zguide.zidmtrip "
					+ " ELSE "
					+ " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN CITY.zismain=1 AND " + TABLE_BOUNDINGBOX + ".zmodeltype='city' "
					+ " ELSE zguide.zidmtrip=" + TABLE_BOUNDINGBOX + ".zmodelid AND " + TABLE_BOUNDINGBOX + ".zmodeltype='guide' END "
					+ " end) ";

            try (Cursor c = ad.rawQuery(sqlrq, null)) {
                if (c != null && c.moveToFirst()) {
                    return fromCursor(c);
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

	/**
	 * Computes the midpoint once and caches it, and only when the box has positive area. For
	 * latitudes 10..20 and longitudes 0..4 the centre is (15, 2); a flat or inverted box returns
	 * null until a centre is set.
	 */
	public final GeoPoint getCenter() {
		if (center == null) {
			if (hasArea()) {
				center = new GeoPoint(
						minLatitude + (maxLatitude - minLatitude) / 2,
						minLongitude + (maxLongitude - minLongitude) / 2);
			}
		}
		return center;
	}

	/**
	 * Strict comparisons: a box whose edges are equal on either axis has no area.
	 */
	private boolean hasArea() {
		return minLatitude < maxLatitude && minLongitude < maxLongitude;
	}

	/**
	 * Returns true whether or not the delete threw; failures are only logged.
	 */
	public static boolean deleteAllDestinationBoxes(DatabaseAccess ad) {
        try {
            ad.deleteRows("ZBOUNDINGBOX", " ZMODELTYPE=? ",
                    new String[]{"Destination"});
        }catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return true;
    }

    /**
     * Deletes the Destination boxes whose model id is a destination of the given voyage; returns
     * true even when the delete threw.
     */
    public static boolean deleteDestinationBoxes(int voyageId, DatabaseAccess ad) {
        try {
            ad.deleteRows("ZBOUNDINGBOX", "ZMODELID in (select zidmtrip from zdestinations where zvoyageid= ? ) and ZMODELTYPE=? ",
                    new String[]{String.valueOf(voyageId), "Destination"});
        }catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return true;
    }

    /**
     * Loads only the four edges, so the result has default values for zooms, flags, tile and
     * centre; null means no row matched or the query failed.
     */
    public static BoundingBox loadSelectedBounds(DatabaseAccess ad) {

        String TABLE_BOUNDINGBOX = "ZBOUNDINGBOX";

        BoundingBox result = null;

        // When no guide is selected (its id is null or empty) the Destination box for the category
        // id is used; otherwise the same CASE as findSelectedBox chooses the box, and LIMIT 1
        // keeps one row.
        String sqlrq =
				" SELECT  "
				+ TABLE_BOUNDINGBOX + ".ZMAXLATITUDE as ZBOUNDINGBOX_ZMAXLATITUDE, "
				+ TABLE_BOUNDINGBOX + ".ZMAXLONGITUDE as ZBOUNDINGBOX_ZMAXLONGITUDE, "
				+ TABLE_BOUNDINGBOX + ".ZMINLATITUDE as ZBOUNDINGBOX_ZMINLATITUDE,"
				+ TABLE_BOUNDINGBOX + ".ZMINLONGITUDE as ZBOUNDINGBOX_ZMINLONGITUDE"
				+ " FROM " + TABLE_BOUNDINGBOX
				+ "  left join zguide on zguide.zisselected=1 "
				+ SqlFragments.cityJoin(TABLE_BOUNDINGBOX + ".ZMODELID")
				+ SqlFragments.cityAreaRegionJoin(TABLE_BOUNDINGBOX + ".ZMODELID")
				+ " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip "
				+ " WHERE " +
				" case when   ifnull(zguide.zidmtrip,'')=='' then " +
					  "  " + TABLE_BOUNDINGBOX + ".ZMODELID>0 " +
					  " AND " +
					  "  " + TABLE_BOUNDINGBOX + ".ZMODELID = " + AppSettings2.getCategoryId(ad.context) +
						" AND " + TABLE_BOUNDINGBOX + ".ZMODELTYPE = 'Destination' " +
				"  else " +
					" " + TABLE_BOUNDINGBOX + ".ZMODELID>0 "
					+ " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN "
					+ "CITYAREA.zismain=1 AND " + TABLE_BOUNDINGBOX + ".zmodeltype='city_area' AND "
					+ "CITYPARENT.zguide=zguide.zidmtrip "
					+ " ELSE "
					+ " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN CITY.zismain=1 AND " + TABLE_BOUNDINGBOX + ".zmodeltype='city' "
					+ " ELSE zguide.zidmtrip=" + TABLE_BOUNDINGBOX + ".zmodelid AND " + TABLE_BOUNDINGBOX + ".zmodeltype='guide' END "
					+ " end) " +
				" end " +
				" LIMIT 1 ";

        try (Cursor c = ad.rawQuery(sqlrq, null)) {
            if (c != null) {
                if (c.moveToFirst()) {
					result = new BoundingBox();
                    result.maxLatitude = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZMAXLATITUDE"));
                    result.maxLongitude = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZMAXLONGITUDE"));
                    result.minLatitude = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZMINLATITUDE"));
                    result.minLongitude = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZMINLONGITUDE"));
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return result;
    }

    /**
     * Stores a new Destination row for destId with ZIDMTRIP -1, the box edges, the map package key
     * and fixed zoom values 19 and 1.
     */
    public static boolean insertDestination(BoundingBox response, String mapKey, int destId, DatabaseAccess ad) {
        ContentValues cv = new ContentValues();
        try {
            cv.put("ZIDMTRIP", -1);
            cv.put("ZMAXLATITUDE", response.maxLatitude);
            cv.put("ZMINLATITUDE", response.minLatitude);
            cv.put("ZMAXLONGITUDE", response.maxLongitude);
            cv.put("ZMINLONGITUDE", response.minLongitude);
            // The centre columns are written only when getCenter returns a point, so a box without
            // positive area leaves them unset.
            GeoPoint centerDestination = response.getCenter();
            if (centerDestination != null) {
                cv.put("ZCENTERLATITUDE", centerDestination.getLatitude());
                cv.put("ZCENTERLONGITUDE", centerDestination.getLongitude());
            }
            cv.put("ZMINZOOM", 19f);
            cv.put("ZMAXZOOM", 1f);
            cv.put("ZMAPPACKAGE", mapKey);

            cv.put("ZMODELID", destId);
            cv.put("ZMODELTYPE", "Destination");

            // True only when insertChecked returns a positive row id; any throwable is logged and
            // gives false.
            long res = ad.insertChecked("ZBOUNDINGBOX", cv);
            if (res > 0) {
                return true;
            }
        }catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    /**
     * Tests whether a Destination row exists for destId with this map package; destId is written
     * into the SQL as a number while the key is bound, and the cursor is closed in finally.
     */
    public static boolean hasPackageFor(String mapKey, int destId, DatabaseAccess ad) {
        Cursor c = null;
        try {
            c = ad.rawQuery(""
                            + " SELECT ZBOUNDINGBOX.ZIDMTRIP"
                            + " FROM ZBOUNDINGBOX"
                            + " WHERE ZMODELTYPE='Destination'"
                            + " AND ZMODELID = " + destId
                            + " AND ZMAPPACKAGE = ?"
                    , new String[]{String.valueOf(mapKey)});
            if (c != null && c.moveToFirst()) {
                return true;
            }
        }catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(c);
        }
        return false;
    }

    /**
     * Writes the edges, optional centre and fixed zooms for destId through insertChecked, so a new
     * row is added; ZIDMTRIP and ZMAPPACKAGE are not set.
     */
    public static boolean updateDestinationBox(BoundingBox response, int destId, DatabaseAccess ad) {
        ContentValues cv = new ContentValues();
        try {
            cv.put("ZMAXLATITUDE", response.maxLatitude);
            cv.put("ZMINLATITUDE", response.minLatitude);
            cv.put("ZMAXLONGITUDE", response.maxLongitude);
            cv.put("ZMINLONGITUDE", response.minLongitude);
            GeoPoint centerDestination = response.getCenter();
            if (centerDestination != null) {
                cv.put("ZCENTERLATITUDE", centerDestination.getLatitude());
                cv.put("ZCENTERLONGITUDE", centerDestination.getLongitude());
            }
            cv.put("ZMINZOOM", 19f);
            cv.put("ZMAXZOOM", 1f);

            cv.put("ZMODELID", destId);
            cv.put("ZMODELTYPE", "Destination");

            long res = ad.insertChecked("ZBOUNDINGBOX", cv);
            if (res > 0) {
                return true;
            }
        }catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    public static DeepLinkHandler.Destination findDestinationAt(double lat, double lon, DatabaseAccess ad) {
        // The empty Destination is returned as is when the coordinates are invalid, no destination
        // matches or the query fails.
        DeepLinkHandler.Destination result = new DeepLinkHandler.Destination();

        if (!CoordinateValidator.isValidCoordinate(lat, lon))
            return result;

        try {
            // zone autour de la destination proportionnelle à son rayon
            String sql = "" +
                    " select zdestinations.zguidesku,zvoyage.zidmtrip" +
                    " from zvoyage " +
                    " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip " +
                    " where     zvoyage.zismain=1 " +
                    " and ifnull(zdestinations.zradius,-1)>0 " +
                    " and ifnull(zdestinations.zguidesku,'')!='' " +
                    " and ifnull(zdestinations.zlatitude,-500.0) between   -90 and 90 " +
                    " and ifnull(zdestinations.zlongitude,-500.0) between   -180 and 180 " +
                    " and " + lat + "> zdestinations.zlatitude -1.0E-5 * zdestinations.zradius " +
                    " and " + lat + "<= zdestinations.zlatitude + 1.0E-5 * zdestinations.zradius " +
                    " and " + lon + "> zdestinations.zlongitude - 1.0E-5 * zdestinations.zradius " +
                    " and " + lon + "<= zdestinations.zlongitude + 1.0E-5 * zdestinations.zradius " +
                    "  LIMIT 1 ";


            try (Cursor c = ad.rawQuery(sql, null)) {
                if (c != null && c.moveToFirst()) {
                    // Column 0 is the guide sku and column 1 the voyage id, in the order of the
                    // select list.
                    String guide = c.getString(0);
                    int voyageId = c.getInt(1);
					result.location = guide;
					result.zoneId = voyageId;
                }
            }

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return result;
    }


    /**
     * Builds picker entries for the boxes of the selected guide whose max latitude and longitude
     * are not null, using the guide's filter to choose city, city-area or guide boxes. When
     * onlySelection is true the guide's own box is also accepted through the OR ahead of the CASE.
     */
    public static ArrayList<ItemPickerDialog.PickItem> listPickItems(boolean onlySelection, DatabaseAccess ad) {
        ArrayList<ItemPickerDialog.PickItem> pickItems = new ArrayList<>();

        String lang = AppSettings.getLanguageCode(ad.context);
        String TABLE_BOUNDINGBOX = "ZBOUNDINGBOX";

        try {
            // Ordering puts the guide box first when the guide has the city-area filter, then
            // top-ten boxes, then city-area or city position, then tile.
            String sqlrq =
                    " SELECT " + PoiQueries.joinColumns(BoundingBoxProjection.getProjection(ad.context))
                            + " FROM " + TABLE_BOUNDINGBOX

                            + "  left join zguide on zguide.zisselected=1 "

                            + SqlFragments.cityAreaJoins(TABLE_BOUNDINGBOX + ".ZMODELID", lang)
                            + SqlFragments.cityJoins(TABLE_BOUNDINGBOX + ".ZMODELID", lang)
                            + SqlFragments.guideTranslationJoin(lang)

                            + " WHERE "
                            + " zguide.zidmtrip>0 "
                            + " AND " + TABLE_BOUNDINGBOX + ".ZMAXLATITUDE NOT NULL "
                            + " AND " + TABLE_BOUNDINGBOX + ".ZMAXLONGITUDE NOT NULL "
                            + " AND ( "
                            + (onlySelection ?
                            " " + TABLE_BOUNDINGBOX + ".zmodeltype = 'guide' "
                                    + " and " + TABLE_BOUNDINGBOX + ".zmodelid=zguide.zidmtrip OR "
                            : "")
                            + "  CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN " +
                            " " + TABLE_BOUNDINGBOX + ".zmodeltype ='city_area' " +
                            " and CITYAREA.zparentregion=(select zidmtrip from zcity where zcity.zguide=zguide.zidmtrip) "
                            + " ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN " +
                            " " + TABLE_BOUNDINGBOX + ".zmodeltype ='city' " +
                            " and CITY.zguide=zguide.zidmtrip " +
                            " ELSE " + TABLE_BOUNDINGBOX + ".zmodeltype ='guide' " +
                            " END " +
                            " END )"

                            + "  ORDER BY "
                            + " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 and " + TABLE_BOUNDINGBOX + ".zmodeltype =='guide'"
                            + "  then 1 else 2 end asc , "
                            + TABLE_BOUNDINGBOX + ".zistopten DESC  ,"
                            + "(CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1  THEN cityarea.zposition  ELSE city.zposition  END) ASC  , "
                            + "ZBOUNDINGBOX_TILE  ASC ";

            try (Cursor c = ad.rawQuery(sqlrq, null)) {
                // In free-guide-v4 selection mode only guide rows are marked main and the
                // ZISMAIN_ZCITY column is not read.
                boolean freeguidev4Mode = AppSettings.isFreeGuideV4(ad.context) && onlySelection;
                boolean mainCityDone = false;
                if (c != null) {
                    // Positions the cursor before the first row so the moveToNext loop visits
                    // every row.
                    c.moveToPosition(-1);
                }
                while (c != null && c.moveToNext()) {

                    int zidmtrip = c.getInt(c.getColumnIndex("ZBOUNDINGBOX_ZMODELID"));
                    String type = c.getString(c.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE"));
                    boolean zistopten = c.getInt(c.getColumnIndex("ZBOUNDINGBOX_ZISTOPTEN")) == 1;
                    String tile = c.getString(c.getColumnIndex("ZBOUNDINGBOX_TILE"));

                    // seule la première ville principale est marquée
                    boolean isMain = false;
                    if ((!freeguidev4Mode) && !mainCityDone) {
                        isMain = c.getInt(c.getColumnIndex("ZISMAIN_ZCITY")) == 1;

                        if (isMain) {
                            mainCityDone = true;
                        }
                    }

                    if (freeguidev4Mode) {
                        if ("guide".equalsIgnoreCase(type)) {
                            isMain = true;

                        }
                    }

                    boolean iscity = "city".equalsIgnoreCase(type);
                    boolean isguide = "guide".equalsIgnoreCase(type);

                    // Créer le center à partir des coordonnées de la bounding box
                    double centerLatitude = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
                    double centerLongitude = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));
                    // The centre comes straight from the stored centre columns, unlike getCenter,
                    // which can derive it from the edges.
                    GeoPoint center = new GeoPoint(centerLatitude, centerLongitude);

                    double minZoom = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZMINZOOM"));
                    // Rounded up the same way as in fromCursor, for example 9.5 becomes 10.
                    int minZoomi = new BigDecimal(minZoom).setScale(0, BigDecimal.ROUND_CEILING).intValue();

                    // The model id is passed for both id parameters.
                    ItemPickerDialog.PickItem pickItem = new ItemPickerDialog.PickItem(zistopten, tile, zidmtrip, zidmtrip, isMain, iscity, isguide, center, minZoomi);
                    pickItems.add(pickItem);
                }
            }
            return pickItems;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return pickItems;
    }


    /**
     * Returns the map package of the guide's guide-type box. An empty or ghost-city sku, no guide
     * row or a failure gives an empty string, while a guide without a guide-type box gives a row
     * whose package is null.
     */
    public static String getMapPackage(String sku, DatabaseAccess ad) {

        if (GuideQueries.isEmptyOrGhostCity(sku)) {
            return "";
        }

        try {

            String query =
                    " select zmappackage" +
                            " from zguide " +
                            " left join zboundingbox" +
                            " on zguide.zidmtrip=zmodelid" +
                            " and zboundingbox.zmodeltype= ? " +
                            " where zguide.zsku= ? ";

			try (Cursor c = ad.rawQuery(query, new String[]{"guide", sku})) {
				if (c != null && c.moveToFirst()) {
					return c.getString(0);
				}
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return "";
	}

	/**
	 * Starts from world corners clamped to the box, so northEast ends up at (minLatitude,
	 * minLongitude) and southWest at (maxLatitude, maxLongitude) while the edges stay within world
	 * range. The result is half the distance between these two diagonal corners, in the unit of
	 * GeoPoint.distanceToPoint.
	 */
	public final float radius() {

		GeoPoint northEast = new GeoPoint(90d, 180d);
		GeoPoint southWest = new GeoPoint(-90d, -180d);

		northEast.setLatitude(Math.min(northEast.getLatitude(), this.minLatitude));
		northEast.setLongitude(Math.min(northEast.getLongitude(), this.minLongitude));
		southWest.setLatitude(Math.max(southWest.getLatitude(), this.maxLatitude));
		southWest.setLongitude(Math.max(southWest.getLongitude(), this.maxLongitude));

		return (float) (northEast.distanceToPoint(southWest) / 2);
	}
	/**
	 * A null point is never contained.
	 */
	public final boolean contains(GeoPoint geoPoint) {
		return geoPoint != null && contains(geoPoint.getLatitude(), geoPoint.getLongitude());
	}
	/**
	 * The coordinate must pass CoordinateValidator; the minimum edges are exclusive and the
	 * maximum edges inclusive, matching the SQL in findForLocation.
	 */
	public final boolean contains(double lat, double lon) {
        return (CoordinateValidator.isValidCoordinate(lat, lon)
                && lat > this.minLatitude
                && lat <= this.maxLatitude
                && lon > this.minLongitude
                && lon <= this.maxLongitude);
    }

    /**
     * Equality compares cityId alone, so boxes with different edges but the same cityId are equal,
     * and all boxes left at cityId 0 are equal.
     */
    @Override
	public boolean equals(Object o) {
		return o instanceof BoundingBox && ((BoundingBox) o).cityId == this.cityId;
	}
	@Override
	public String toString() {
		return this.minLatitude + " latmax " + this.maxLatitude + " lonmin " + this.minLongitude + " lonmax " + this.maxLongitude;
	}

	/**
	 * A blank tile is replaced by defaultTile and the replacement is kept, so later changes to
	 * defaultTile no longer apply.
	 */
	public final String getTile() {
		if (TextUtils2.isBlank(tile)) {
			tile = defaultTile;
		}
		return tile;
	}

	/**
	 * LatLngBounds takes the south-west corner first and the north-east corner second.
	 */
	public final LatLngBounds toLatLngBounds() {
		return new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));
	}

	/**
	 * Unlike contains(double, double), every edge here is inclusive, and the location must pass
	 * GeoUtils.isValidLocation.
	 */
	public final boolean contains(Location location) {

		if (!GeoUtils.isValidLocation(location)) {
			return false;
		}

		return this.minLatitude <= location.getLatitude() && this.maxLatitude >= location.getLatitude()
				&& this.minLongitude <= location.getLongitude() && this.maxLongitude >= location.getLongitude();
	}

	/**
	 * Always recomputes the midpoint from the edges, with no area check and without reading or
	 * filling the cached centre.
	 */
	public final GeoPoint computeCenter() {
		double latitude = this.maxLatitude;
		double minLatitude = this.minLatitude;
		double longitude = this.maxLongitude;
		double minLongitude = this.minLongitude;
		return new GeoPoint(minLatitude + (latitude - minLatitude) / 2, minLongitude + (longitude - minLongitude) / 2);
	}

	/**
	 * Inverse of the SKBoundingBox constructor: top-left is (maxLatitude, minLongitude) and
	 * bottom-right is (minLatitude, maxLongitude).
	 */
	public final SKBoundingBox toSkBoundingBox() {
		return new SKBoundingBox(GeoPoint.create(maxLatitude, minLongitude),
				GeoPoint.create(minLatitude, maxLongitude)
		);
	}


    // première bounding box qui répond au filtre where, triée selon o
    private static BoundingBox selectBox(String where, String o, DatabaseAccess ad) {

        // The where and order texts are passed unchanged to queryWithOrder, and the order may be
        // null.
        String lang = AppSettings.getLanguageCode(ad.context);
        try {

            // The CITY join matches a non-guide box to the city with that id whose region type has
            // sku "guide", and a guide box to any city of that guide; the selected guide is joined
            // so the callers' CASE filters can read its flags.
            String joins = " left join zguide on zguide.zisselected=1 "
                    + SqlFragments.cityAreaJoins("ZBOUNDINGBOX.ZMODELID", lang)
                    + "left join zregiontype CITYregiontype on CITYregiontype.zsku='guide' "
                    + " left join ZCITY CITY on (ZBOUNDINGBOX.ZMODELID=CITY.zidmtrip and CITY.ZREGIONTYPE = CITYregiontype.ZIDMTRIP and ZBOUNDINGBOX.zmodeltype!='guide')"
                    + " or (ZBOUNDINGBOX.ZMODELID=CITY.zguide and ZBOUNDINGBOX.zmodeltype='guide'   ) "
                    + SqlFragments.cityTranslationJoin(lang)
                    + SqlFragments.guideTranslationJoin(lang)
                    + " left join ZCITY CITYPARENT on CITYAREA.zparentregion=CITYPARENT.zidmtrip ";

            try (Cursor c = ad.queryWithOrder("ZBOUNDINGBOX", joins, BoundingBoxProjection.getProjection(ad.context), where, null, o)) {
                if (c != null) {
                    // The cursor starts before the first row, so moveToNext reads the first row,
                    // which is the only one used.
                    if (c.moveToNext()) {
                        return fromCursor(c);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
	}
}
