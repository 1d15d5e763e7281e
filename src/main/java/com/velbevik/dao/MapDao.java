/*
 * Builds and runs SQLite queries over the guide database to fetch points of interest, subjects and
 * bounding boxes for the map screens, and builds Google Maps web URLs for search and directions.
 * Most point queries keep only rows of the selected guide (zguide.zisselected=1) that are active
 * and not hidden. The bounded ones also test a latitude/longitude box, and all of them sort by
 * descending popularity rank. The add* methods turn each row into an AirportPoint, wrap it with
 * mapView.createItem and append it to the caller's list, while the query* methods hand back an
 * open Cursor the caller must close. Every query method except queryBoundingBoxes catches any
 * Throwable, logs it through ExceptionReporter and returns the list built so far or null. The URL
 * helpers use no database and fall back to the bare maps address when no usable coordinates are
 * given.
 */
package com.velbevik.dao;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.ActivityNavigator;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.query.BoundingBoxProjection;
import com.velbevik.model.AppSection;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.TourQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.BaseMtripActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods; every database method takes the DatabaseAccess to query and reads its
 * context for the current language code.
 */
public final class MapDao {

    /**
     * Appends to list the map items for POIs of the selected guide that are either favorites,
     * anywhere, or shown-on-map subjects inside bbox, and returns the same list. Rows are read
     * mostly by column position, so the columns array and the getters below must stay in step.
     */
    public static List<org.mapsforge.android.maps.overlay.OverlayItem> addPoisInBounds(BoundingBox bbox,
            List<org.mapsforge.android.maps.overlay.OverlayItem> list, BaseMapView mapView, DatabaseAccess dao) {

        BaseMapView.PointItem mapPoint;

        // Positions matter: 0 pk, 1 latitude, 2 longitude, 3 subject id, 4 translated name, 5
        // rating, 6 color, 7 symbol, 8 show-rating flag, 9 subject type.
        String[] columns = {
                "ZPOI.z_pk",
                "ZPOI.zlatitude",
                "ZPOI.zlongitude",
                "zsubject.zidmtrip",
                PoiQueries.poiNameColumn(),
                "ZPOI.zrating",
                "ZSubject.ZCOLOR",
                "zsubject.ZSYMBOL",
                "ZSUBJECTCONFITEM.ZSHOW_RATING",
                "zsubject.Ztype"
        };

        // Most popular POIs come first, so when items are deduplicated the first, highest ranked
        // copy is the one kept.
        String sortOrder = "ZPOI.zpopularityrank DESC ";
        Cursor locationsCursor = null;
        try {
            double minLong = bbox.minLongitude;
            double maxLong = bbox.maxLongitude;
            // f holds the box's minimum latitude; the four bounds are pasted into the SQL as Java
            // double text, not bound as arguments.
            double f = bbox.minLatitude;
            double maxLat = bbox.maxLatitude;

            // The query starts from zguide and walks guide to city to POI to subject to its
            // configuration item, so only POIs of cities in a selected guide can appear.
            StringBuilder joinsBuilder = new StringBuilder();
            joinsBuilder.append(" left join zcity city on zguide.zidmtrip=city.zguide ");
            joinsBuilder.append(" left join zpoi on zpoi.zcity=city.zidmtrip ");
            joinsBuilder.append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ");
            joinsBuilder.append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ");
            // Adds the translation join for the device language, which is what lets the name
            // column resolve to translated text.
            joinsBuilder.append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", AppSettings.getLanguageCode(dao.context)));
            String joins = joinsBuilder.toString();
            StringBuilder str = new StringBuilder();
            str.append(" zguide.zisselected=1 ");

            // The OR makes favorites bypass every other filter, including bbox and the hidden
            // flag; only non-favorites must be on a shown subject, active, not hidden and inside
            // the box. Example: a favorite far outside the current view is still returned.
            str.append(" AND (zpoi.zfavorite=1 OR (");
            str.append(" ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND (ZPOI.zlongitude BETWEEN " +
                    minLong + " AND " + maxLong + ") AND (ZPOI.zlatitude BETWEEN " + f + " AND " + maxLat + ")) ) ");
            // An empty selection-args array is passed because every value is already inlined into
            // the condition string.
            locationsCursor = dao.queryWithOrder("zguide", joins, columns, str.toString(), new String[]{}, sortOrder);
            while (locationsCursor != null && locationsCursor
                    .moveToNext()) {

                AirportPoint airportLocation = new AirportPoint();
                airportLocation.id = locationsCursor.getInt(0);
                // The name is the one column read by the alias ZA_ZNAME rather than by position,
                // so the name column expression must produce that alias.
                airportLocation.name = locationsCursor.getString(locationsCursor
                                                                       .getColumnIndex("ZA_ZNAME"));
                airportLocation.rating = locationsCursor.getFloat(5);
                int subjectId = locationsCursor.getInt(3);
                // A row whose subject join found nothing yields subject id 0 from getInt on NULL
                // and is dropped here.
                if (subjectId > 0) {
                    double latitude = locationsCursor.getDouble(1);
                    double longitude = locationsCursor.getDouble(2);
                    if (CoordinateValidator.isValidCoordinate(latitude,
                            longitude)) {// ignore poi with zero
                                         // coordinates
                        airportLocation.width = subjectId;
                        // An unparsable or missing color falls back to 0 instead of throwing, so
                        // one bad row does not end the loop.
                        airportLocation.height = CommonUtils.parseColorOr(
                                locationsCursor.getString(6), (int) 0);
                        airportLocation.phone = locationsCursor.getString(7);
                        airportLocation.visible3 = (locationsCursor.getInt(8) == 1) ? true : false;
                        airportLocation.subtitle = locationsCursor.getString(9);
                        airportLocation.setLatitude(latitude);
                        airportLocation.setLongitude(longitude);
                        mapPoint = mapView.createItem(airportLocation);

                        // Items already in list, by the equality PointItem defines, are not added
                        // again, so calling this after another add* method on the same list does
                        // not duplicate points.
                        if (!list.contains(mapPoint)) {
                            list.add(mapPoint);
                        }
                    }

                }
            }
        } catch (Throwable th) {
            // Any failure, including one midway through the rows, is logged and the items added
            // before it stay in list.
            ExceptionReporter.logException(th, false);
        } finally {
            // Closing in finally releases the cursor on both the normal and the failing path.
            CommonUtils.closeCursor(locationsCursor);
        }

        return list;
    }

    /**
     * Appends to list the top ten most popular visible POIs inside bbox for each subject id in
     * selectedModelIds, fetched in one UNION query. Returns list unchanged when no ids are given.
     */
    public static List<org.mapsforge.android.maps.overlay.OverlayItem> addPoisForSubjects(BoundingBox bbox,
            List<org.mapsforge.android.maps.overlay.OverlayItem> list, BaseMapView mapView, ArrayList<Integer> selectedModelIds,
            DatabaseAccess dao) {
        BaseMapView.PointItem mapItem;
        Cursor locationsCursor = null;
        try {
            // With no ids the query would be empty, so the list is returned before any SQL is
            // built.
            if (selectedModelIds.isEmpty()) {
                return list;
            }

            // Each subject gets its own sub-select wrapped in SELECT * FROM ( ... ), because
            // SQLite allows ORDER BY and LIMIT only on a whole compound query; the wrapper keeps
            // the LIMIT 10 per subject. The symbol is the POI's category symbol when non-empty,
            // else the subject's.
            String rawQueryTemplate =
                  " SELECT * FROM ( SELECT ZPOI.z_pk,ZPOI.zlatitude,ZPOI.zlongitude,zsubject.zidmtrip, ZPOI.zrating,zsubject.ZCOLOR,coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) ,ZSUBJECTCONFITEM.ZSHOW_RATING,zsubject.Ztype,ZPOI.ZFAVORITE FROM zsubject "
                            + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                            + "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                            + "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + " WHERE  ( ZSubject.zidmtrip=%d)"
                            + " AND zguide.zisselected=1 "
                            + " AND ZPOI.zsubject=zsubject.zidmtrip "
                            + " AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                            + " AND (ZPOI.zlongitude BETWEEN "
                            + bbox.minLongitude + " AND " + bbox
                            .maxLongitude + ") AND (ZPOI.zlatitude BETWEEN "
                            + bbox.minLatitude + " AND " + bbox
                            .maxLatitude + ")) "
                            + " ORDER BY ZPOI.zpopularityrank " + " DESC LIMIT 10) ";

            // one sub-query per subject, stopped when the map view cancels the load
            String rawQuery="";
            // Example: ids [3, 7] give "SELECT * FROM (...zidmtrip=3...LIMIT 10) union SELECT *
            // FROM (...zidmtrip=7...LIMIT 10)", at most 20 rows; UNION also drops rows that are
            // identical in every column.
            for (int i = 0; i < selectedModelIds.size(); i++) {
                if (mapView == null ) {
                	break;
                }
                // The check runs before each id is appended, so mapView.B being true stops the
                // query from growing further.
                if( mapView.B){
                	break;
                }
                rawQuery+=String.format(rawQueryTemplate, selectedModelIds
                        .get(i));
                if(i< selectedModelIds.size()-1){
                    rawQuery+=" union ";
                }
            }
            // Columns are read by position below, matching the SELECT list of the template.
            locationsCursor = dao.rawQuery(rawQuery, (String[])null);
               
            while (locationsCursor != null && locationsCursor
                    .moveToNext()) {
                // The same mapView.B check is repeated per row, so building items can stop while
                // the cursor is still being read.
                if (mapView == null ) {
                	break;
                }
                if( mapView.B){
                	break;
                }
                AirportPoint airportLocation = new AirportPoint();
                airportLocation.id = locationsCursor.getInt(0);
                // This query has no name column, so positions differ from addPoisInBounds: 4
                // rating, 5 color, 6 symbol, 7 show-rating, 8 type, 9 favorite.
                airportLocation.rating = locationsCursor.getFloat(4);
                int subjectId = locationsCursor.getInt(3);
                if (subjectId > 0) {
                    double latitude = locationsCursor.getDouble(1);
                    double longitude = locationsCursor.getDouble(2);
                    if (CoordinateValidator.isValidCoordinate(latitude,
                            longitude)) {// ignore poi with zero
                                         // coordinates
                        airportLocation.width = subjectId;
                        airportLocation.height = CommonUtils.parseColorOr(
                                locationsCursor.getString(5), (int) 0);
                        airportLocation.phone = locationsCursor.getString(6);
                        airportLocation.visible3 = (locationsCursor.getInt(7) == 1) ? true : false;
                        airportLocation.subtitle = locationsCursor.getString(8);
                        // isSelected carries the POI's favorite flag from column 9.
                        airportLocation.isSelected = locationsCursor.getInt(9)==1;
                        airportLocation.setLatitude(latitude);
                        airportLocation.setLongitude(longitude);

                        mapItem = mapView.createItem(airportLocation);

                        // As in addPoisInBounds, equal items already present are skipped.
                        if (!list.contains(mapItem)) {
                            list.add(mapItem);
                        }
                    }

                }
            }
        } catch (Throwable th) {
            ExceptionReporter.logException(th, false);
        } finally {
            CommonUtils.closeCursor(locationsCursor);
        }

        return list;
    }

    /**
     * Runs the same per-subject top-ten UNION as addPoisForSubjects but returns the open cursor
     * instead of building items; the caller must close it. Returns null for an empty id list or on
     * any failure.
     */
    public static Cursor queryPoisForSubjects(BoundingBox bbox, ArrayList<Integer> selectedModelIds, DatabaseAccess dao) {
        Cursor cursor = null;
        try {
            if (selectedModelIds.isEmpty()) {
                return null;
            }

            // Unlike addPoisForSubjects, this template also requires the subject to be active,
            // drops POIs whose latitude or longitude is 0 in SQL, and always uses the subject's
            // own symbol.
            String rawQueryTemplate =
                  " SELECT * FROM (  SELECT ZPOI.z_pk,ZPOI.zlatitude,ZPOI.zlongitude,zsubject.zidmtrip, ZPOI.zrating,zsubject.ZCOLOR,zsubject.ZSYMBOL,ZSUBJECTCONFITEM.ZSHOW_RATING,zsubject.Ztype,ZPOI.ZFAVORITE  FROM zsubject "
                            + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                            + "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                            + "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + " WHERE  zsubject.zisactive=1"
                            + " AND zguide.zisselected=1 "
                            + " AND ( ZSubject.zidmtrip=%d) "
                            + " AND ZPOI.zsubject=zsubject.zidmtrip"
                            + " AND ( ZPOI.ZISACTIVE=1 "
                            + " AND ifnull(zpoi.ZHIDDEN,0) !=1 " 
                            + " AND (ZPOI.zlatitude!=0 AND ZPOI.zlongitude!=0 ) "
                            + " AND (ZPOI.zlongitude BETWEEN "
                            + bbox.minLongitude + " AND " + bbox
                            .maxLongitude + ") AND (ZPOI.zlatitude BETWEEN "
                            + bbox.minLatitude + " AND " + bbox
                            .maxLatitude + "))"
                            + " ORDER BY ZPOI.zpopularityrank" + " DESC LIMIT 10) ";
            
            String rawQuery="";
            // Joins one wrapped sub-select per id with " union ", never after the last one; there
            // is no mapView check here.
            for (int i = 0; i < selectedModelIds.size(); i++) {
                rawQuery+=String.format(rawQueryTemplate, selectedModelIds
                        .get(i));
                if(i< selectedModelIds.size()-1){
                    rawQuery+=" union ";
                }
            }
            // No finally closes the cursor, because ownership passes to the caller on success.
            cursor=  dao.rawQuery(rawQuery, (String[])null);
        } catch (Throwable th) {
            ExceptionReporter.logException(th, false);
        } 

        return cursor;
    }


    /**
     * Returns a cursor over up to ten of the most popular visible POIs of subject modelId inside
     * bbox, leaving out the POI ids listed in excluded. Returns null when modelId is not positive
     * or the query fails.
     */
    public static Cursor queryPoisExcluding(int modelId, String excluded, BoundingBox bbox, DatabaseAccess dao) {
        Cursor cursor = null;
        try {
            String[] columns = {
                    "ZPOI.z_pk",
                    "ZPOI.zlatitude",
                    "ZPOI.zlongitude",
                    "zsubject.zidmtrip",
                    PoiQueries.poiNameColumn(),
                    "ZPOI.zrating",
                    "ZSubject.ZCOLOR",
                    "zsubject.ZSYMBOL",
            };

            // LIMIT 10 is carried inside the sort-order string passed to queryWithOrder.
            String sortOrder = "ZPOI.zpopularityrank DESC  LIMIT 10";

            double minLong = bbox.minLongitude;
            double maxLong = bbox.maxLongitude;
            double f = bbox.minLatitude;
            double maxLat = bbox.maxLatitude;
            // A non-positive modelId skips the query, so the method returns the initial null.
            if (modelId > 0) {

                StringBuilder joinsBuilder = new StringBuilder();
                
                joinsBuilder.append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ")
                .append(" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf ")
                .append(" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ")
                .append( " left join zpoi on zpoi.zcity=city.zidmtrip ")
                .append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", AppSettings.getLanguageCode(dao.context)));
                String joins =  joinsBuilder.toString();
            
                // excluded is pasted verbatim into NOT IN ( ... ), so it must already be a
                // comma-separated list of ids such as "12,40,7"; a null or empty string adds no
                // clause. A POI is kept unless both of its coordinates are 0.0.
                String str = " zsubject.zidmtrip = " + modelId + " AND zguide.zisselected=1 AND "
                        + "zsubject" + ".zidmtrip" + "=zpoi" + ".zsubject" + " AND "
                        + "(ZPOI.zlongitude BETWEEN " + minLong + " AND " + maxLong + ") AND "
                        + "(ZPOI.zlatitude BETWEEN " + f + " AND " + maxLat + ")"
                        + " AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) "
                        + (!TextUtils2.isEmpty(excluded) ? " AND ZPOI.z_pk not IN (" + excluded + ") " : "");
                        
                // The query starts from zsubject and joins outward to its guides, cities and POIs.
                cursor = dao.queryWithOrder("zsubject", joins, columns, str, new String[0], sortOrder);
                

            }
        } catch (Throwable th) {
            ExceptionReporter.logException(th, false);
        }

        return cursor;
    }
   

    /**
     * Appends to list the visible POIs of one subject inside bbox whose category is selected, at
     * most ten when limit is true. Does nothing when subjectId is not positive or bbox is null.
     */
    public static List<org.mapsforge.android.maps.overlay.OverlayItem> addSubjectPois(BoundingBox bbox, int subjectId,
            List<org.mapsforge.android.maps.overlay.OverlayItem> list, BaseMapView mapView, boolean limit, DatabaseAccess dao) {

        String sortOrder;

        AirportPoint airportLocation;
        try {
            if (subjectId > 0 && bbox != null) {
                double minLong = bbox.minLongitude;
                double maxLong = bbox.maxLongitude;
                double f = bbox.minLatitude;
                double maxLat = bbox.maxLatitude;

                // Positions here differ again: 4 color, 5 symbol, 6 name, 7 rating, 8 show-picture
                // flag, 9 subject type.
                String[] columns = {
                        "ZPOI.z_pk",
                        "ZPOI.zlatitude",
                        "ZPOI.zlongitude",
                        "zsubject.zidmtrip",
                        "ZSubject.ZCOLOR",
                        "zsubject.ZSYMBOL",
                        PoiQueries.poiNameColumn(),
                        "ZPOI.zrating",
                        "ZSUBJECTCONFITEM.ZSHOW_PICTURE",
                        "zsubject.ztype"
                };

                sortOrder = "ZPOI.zpopularityrank DESC ";
                StringBuilder joinsBuilder = new StringBuilder();
                joinsBuilder.append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ");
                joinsBuilder.append(" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf ");
                joinsBuilder.append(" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ");
                joinsBuilder.append(" left join zpoi on zpoi.zcity=city.zidmtrip ");
                joinsBuilder.append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ");
                joinsBuilder.append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", AppSettings.getLanguageCode(dao.context)));


                String joins = joinsBuilder.toString();
                // Testing zcategory.ZISSELECTED in the WHERE clause also drops POIs whose category
                // row is missing, because the left-joined value is then NULL and the test fails.
                String str = " zguide.zisselected=1 "
                        + " AND zsubject" + ".zidmtrip" + " = " + subjectId + " AND " + "zpoi" + ".zsubject" + "=" + "zsubject" + ".zidmtrip"
                        + "  and "	+ "zcategory" + ".ZISSELECTED" +"=1 "
                        + " AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                        + " AND (ZPOI.zlongitude BETWEEN " + minLong + " AND " + maxLong + ") AND " + "(ZPOI.zlatitude BETWEEN "
                        + f + " AND " + maxLat + ")) ";
                // try-with-resources closes the cursor even when the loop breaks or a getter
                // throws; the LIMIT is appended to the sort order only when limit is set.
                try (Cursor locationsCursor = dao.queryWithOrder("ZSUBJECT", joins, columns, str,new String[0], sortOrder + (limit ? " LIMIT 10":""))) {
            
                    while (locationsCursor != null && locationsCursor.moveToNext()) {
                        // mapView is dereferenced on every row, so this method needs a non-null
                        // mapView.
                        if(mapView.B){
                          break;
                        }
                        
                        // Coordinates go straight into the constructor; unlike addPoisInBounds
                        // there is no coordinate check, so a POI at 0,0 is still added.
                        airportLocation  = new AirportPoint(locationsCursor.getDouble(1), locationsCursor.getDouble(2) );
                        airportLocation.id = locationsCursor.getInt(0);
                        airportLocation.name = locationsCursor.getString(6);
                        airportLocation.rating = locationsCursor.getFloat(7);
                        int modelId = locationsCursor.getInt(3);
                        if (modelId > 0) {
                            airportLocation.width = modelId;
                            airportLocation.height = CommonUtils.parseColorOr(locationsCursor.getString(4), (int) 0);
                            airportLocation.subtitle = locationsCursor.getString(9);
                            airportLocation.phone = locationsCursor.getString(5);
                            airportLocation.visible3 = (locationsCursor.getInt(8) == 1) ? true : false;		
                            // Items are appended without a contains check, so calling this twice
                            // on one list duplicates them.
                            list.add(mapView.createItem(airportLocation));
                            
                        }
                    }
                }
            }
        } catch (Throwable th) {
            ExceptionReporter.logException(th, false);
        }

        return list;
    }

    /**
     * Appends a MarkerOptions for each visible POI with a non-zero coordinate in the selected
     * guide to list: the favorites of any subject when header is true, otherwise the POIs of
     * subject modelId. The POI currentPoiId is left out when it is positive. The markers come back
     * through list; the method always returns null.
     */
    public static MarkerOptions addSubjectMarkers(Integer modelId, ArrayList<MarkerOptions> list, boolean header,
            BitmapDescriptor bitmapDescriptor, int currentPoiId, DatabaseAccess dao) {

        // A negative modelId stops the method before querying, even when header is set.
        if (modelId < 0) {
            return 	null;
        }

        String sortOrder = "ZPOI.zpopularityrank desc";

        // Every column carries the alias buildMarker looks up by name, so renaming an alias here
        // means changing buildMarker too.
        String[] columns = {
                "ZPOI.z_pk as _id",
                "ZPOI.zlatitude as ZA_ZLATITUDE",
                "ZPOI.zlongitude as ZA_ZLONGITUDE",
                "zsubject.zidmtrip as ZSUBJECT_ZIDMTRIP",
                PoiQueries.poiNameColumn(),
                "ZPOI.zrating" + "  as ZA_ZRATING",
                "ZSubject.ZCOLOR as ZA_MAINCOLOR",
                "zsubject.ZSYMBOL as ZSYMBOL",
        };

        // With header true the subject test is replaced by zfavorite=1, so modelId has no effect
        // on the rows. A row is kept unless both coordinates are 0.
        try (Cursor locationsCursor = dao.queryWithOrder(
                              "ZSUBJECT",
                              " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                            + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                            + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + ((" left join zpoi on zpoi.zcity=city.zidmtrip ")
                            + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", AppSettings.getLanguageCode(dao.context))),
                              columns,
                              " zguide.zisselected=1 "  + "AND " + "ZPOI" + ".zsubject=" + "zsubject" + ".zidmtrip" +  (header ? (" AND " + "ZPOI" + ".zfavorite=1 ") : (" AND " + "zsubject" + ".zidmtrip =" + modelId)) + " AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1" + " AND (ZPOI.zlatitude!=0 OR ZPOI.zlongitude!=0 ) ) ", new String[0], sortOrder);) {

            while (locationsCursor != null && locationsCursor.moveToNext()) {
                // Skipping by pk lets a caller leave out the POI already shown; a currentPoiId of
                // 0 or less keeps every row.
                if (currentPoiId > 0 && locationsCursor.getInt(0) == currentPoiId) {
                    continue;
                }
                list.add(buildMarker(locationsCursor, bitmapDescriptor));
            }
        } catch (Throwable th) {
            ExceptionReporter.logException(th, false);
        }
        
        return null;
    }
    
    /**
     * Turns the current cursor row into a marker, reading every value by alias, so the cursor must
     * carry _id, ZA_ZLATITUDE, ZA_ZLONGITUDE, ZA_ZNAME, ZSUBJECT_ZIDMTRIP, ZA_ZRATING,
     * ZA_MAINCOLOR and ZSYMBOL. The cursor is not moved or closed here.
     */
    public static MarkerOptions buildMarker(Cursor cursor, BitmapDescriptor bitmapDescriptor) {
        double latitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
        double longitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
        int modelId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));

    
        LatLng position = new LatLng(latitude, longitude);
    
        // The snippet packs five comma-separated fields in the order id, rating, subject id,
        // parsed color int, symbol, for example "42,4.5,7,<color>,<symbol>"; anything splitting it
        // must use that order. The info window is anchored at the horizontal center and bottom of
        // the icon.
        return new MarkerOptions().position(position)
            .icon(bitmapDescriptor)
            .snippet(id + ","
                + cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING")) + ","
                + modelId + ","
                + CommonUtils.parseColorOr(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")), 0) + ","
                + cursor.getString(cursor.getColumnIndex("ZSYMBOL")))
            .title(name)
            .infoWindowAnchor(0.5f, 1.0f);
    }

    /**
     * Appends a map item for every active, non-hidden favorite POI of the selected guide, with no
     * bounding box and no limit, most popular first.
     */
    public static List<org.mapsforge.android.maps.overlay.OverlayItem> addFavoritePois(List<org.mapsforge.android.maps.overlay.OverlayItem> list,
            BaseMapView mapView, DatabaseAccess dao) {

        try {
            // Positions: 0 pk, 1 latitude, 2 longitude, 3 subject id, 4 name, 5 rating, 6
            // favorite, 7 popularity rank, 8 color, 9 symbol, 10 show-picture, 11 type; columns 6
            // and 7 are selected but not read.
            String[] columns = {
                    "ZPOI.z_pk",
                    "ZPOI.zlatitude",
                    "ZPOI.zlongitude",
                    "zsubject.zidmtrip",
                    PoiQueries.poiNameColumn(),
                    "ZPOI.zrating",
                    "ZPOI.zfavorite",
                    "ZPOI.zpopularityrank",
                    "ZSubject.ZCOLOR",
                    "zsubject.ZSYMBOL",
                    "ZSUBJECTCONFITEM.ZSHOW_PICTURE",
                    "zsubject.ztype"
            };

            String sortOrder = "ZPOI.zpopularityrank desc";

            StringBuilder joinsBuilder = new StringBuilder();
        
            joinsBuilder.append(" left join zcity city on zguide.zidmtrip=city.zguide ");
            joinsBuilder.append(" left join zpoi on zpoi.zcity=city.zidmtrip ");
            joinsBuilder.append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", AppSettings.getLanguageCode(dao.context)));
            joinsBuilder.append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ");
            joinsBuilder.append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ");
            
            String joins = joinsBuilder.toString();

            // Starting from ZGUIDE means only favorites in cities of the selected guide qualify.
            try (Cursor locationsCursor = dao.queryWithOrder("ZGUIDE", joins, columns, 
                        " zguide.zisselected=1 "  + " AND ( ZPOI.zfavorite=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) ", new String[0], sortOrder);) {
        
                while (locationsCursor != null && locationsCursor.moveToNext()) {
                    AirportPoint airportLocation  = new AirportPoint(locationsCursor.getDouble(1), locationsCursor.getDouble(2) );
                    airportLocation.id = locationsCursor.getInt(0);
                    airportLocation.name = locationsCursor.getString(4);
                    airportLocation.rating = locationsCursor.getFloat(5);
                    int modelId = locationsCursor.getInt(3);
                    // Rows without a subject read as id 0 and are skipped, as in the other add*
                    // methods.
                    if (modelId > 0) {
                        airportLocation.width = modelId;
                        airportLocation.height = CommonUtils.parseColorOr(locationsCursor.getString(8), (int) 0);
                        airportLocation.subtitle = locationsCursor.getString(11);
                        airportLocation.phone = locationsCursor.getString(9);
                        airportLocation.visible3 = (locationsCursor.getInt(10) == 1) ? true : false;
                        list.add(mapView.createItem(airportLocation));
        
                    }
                }
            }
        } catch (Throwable th) {
            ExceptionReporter.logException(th, false);
        }

        return list;
    }

    /**
     * Loads one active POI as a MapPoint, matched by its zidmtrip when byIdmtrip is true and by
     * its z_pk otherwise. Returns null when no row matches or anything fails.
     */
    public static MapPoint loadPoi(int poiId, boolean byIdmtrip, DatabaseAccess dao) {
        MapPoint currentPOI;

        String languageCode = AppSettings.getLanguageCode(dao.context);

        try {
            // The select pulls subject display data, the translated name, picture image and id,
            // the category name and the yelp column, each under the alias read below. Three
            // picture joins hang off the POI, matching its mtrip picture id, its local id and its
            // share id.
            String rawQuery = new StringBuilder()
                    .append(" SELECT ZPOI.Z_PK AS _id,")
                    .append(" ZPOI.ZRATING AS ZA_ZRATING,")
                    .append(" ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING,")
                    .append(" zsubject.zcolor AS ZA_MAINCOLOR,")
                    .append(" ZSUBJECT.ZSYMBOL AS ZSYMBOL,")
                    .append(" ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP,")
                    .append(" ZPOI.ZLATITUDE AS ZA_ZLATITUDE,")
                    .append(" ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE, ")
                    .append(PoiQueries.poiNameColumn()).append(", ")
                    .append(SqlFragments.pictureImageColumn()).append(" AS ZA_ZPICTURE, ")
                    .append("PICTUREMTRIP.zidmtrip AS ZA_ZPICTURE_IDMTRIP, " )
                    .append(CategoryQueries.selectCategoryNameSql()).append(",")
                    .append( PoiQueries.yelpColumn()).append(",")
                    .append( TourQueries.getEmptyCategoryColumn())
                    .append(" FROM ").append("ZPOI")
                    .append(" " +" left join zguide on zguide.zisselected=1 ")
                    .append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ")
                    .append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ")
                    .append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ")
                    .append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ")
                    .append( SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode))
                    .append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ")
                    .append(  SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", languageCode))
                    .append( SqlFragments.subjectConfItemJoin("zsubject.zidmtrip"))
                    .append( " WHERE ")
                    .append( (byIdmtrip?" ZPOI.zidmtrip=":" ZPOI.z_pk=") + String.valueOf( poiId ))
                    .append( " AND ZPOI.ZISACTIVE=1 ")
                    .toString();

            // Only the first matching row is used; further rows, if any, are ignored.
            try (Cursor cursor = dao.rawQuery(rawQuery, (String[])null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    currentPOI = new MapPoint();
                    currentPOI.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    currentPOI.code = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                    currentPOI.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                    currentPOI.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                    currentPOI.width = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                    // Unlike the other methods this uses Color.parseColor directly, which throws
                    // on an unparseable or missing color; the catch then logs it and the method
                    // returns null.
                    currentPOI.height = Color.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
                    currentPOI.phone = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                    currentPOI.visible3 = cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING")) == 1;
                    currentPOI.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
                    currentPOI.name = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                    currentPOI.address = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                    currentPOI.category = cursor.getInt(cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
                    currentPOI.website = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
                    
                    return currentPOI;
                }
            }

        } catch (Throwable th) {
            ExceptionReporter.logException(th, false);
        }

        return null;
    }

    /**
     * Returns a cursor over the bounding boxes with a positive model id that match the selected
     * guide's filter level, in position order. Errors propagate to the caller, who must close the
     * returned cursor.
     */
    public static Cursor queryBoundingBoxes(DatabaseAccess dao) throws Exception {
        Cursor rawQuery;

        String languageCode = AppSettings.getLanguageCode(dao.context);

        StringBuilder selectBuilder = new StringBuilder();
        selectBuilder.append(" SELECT ");
        // The select list comes from BoundingBoxProjection for this context, joined into one
        // comma-separated string.
        selectBuilder.append(PoiQueries.joinColumns(BoundingBoxProjection.getProjection(dao.context)));
        
        String cSelect = selectBuilder.toString();

        String tablesCities = "ZBOUNDINGBOX";

        StringBuilder joinsBuilder = new StringBuilder();
        // Joining zguide on zisselected=1 alone attaches the selected guide to every box row,
        // which the CASE below reads.
        joinsBuilder.append(" left join zguide on zguide.zisselected=1 ");
        joinsBuilder.append(SqlFragments.cityAreaJoins("ZBOUNDINGBOX.ZMODELID", languageCode));
        joinsBuilder.append(SqlFragments.cityJoins("ZBOUNDINGBOX.ZMODELID", languageCode));
        joinsBuilder.append(SqlFragments.guideTranslationJoin(languageCode));

        String joins = joinsBuilder.toString();

        // the bounding box type follows the guide's city area / city filter
        String strCondition = "ZBOUNDINGBOX.ZMODELID>0 and "
                 + "( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " + " THEN "
                 + tablesCities + ".zmodeltype='city_area'" + "  ELSE"
                 + " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1" + " THEN "
                 + tablesCities + ".zmodeltype='city' ELSE " + tablesCities
                 + ".zmodeltype='guide' "
                 + " END " + " end)";

        // Sorting follows the same choice: city-area position when the guide filters by city area,
        // otherwise city position. Example: ZHASCITYAREAFILTER=1 keeps only 'city_area' boxes
        // ordered by cityarea.zposition.
        String sortOrder = " order by " + (" ( " + " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " + " THEN cityarea.zposition ELSE city.zposition " + " END )") + "  asc ";
        rawQuery = dao.rawQuery(cSelect + 
        " FROM " + tablesCities   + 
        " " + joins + 
        " WHERE " + strCondition + " "+sortOrder, (String[])null);

        return rawQuery;
    }

    /**
     * Wraps queryBoundingBoxes for callers that cannot handle a checked exception, logging the
     * error and returning null instead.
     */
    public static Cursor queryBoundingBoxesSafe(DatabaseAccess dao) {
        try {
            return queryBoundingBoxes(dao);
        } catch (Exception th) {
            ExceptionReporter.logException(th, false);
            return null;
        }
    }

    /**
     * Returns a cursor over up to ten of the most popular active, non-hidden favorite POIs of
     * active subjects inside bbox, leaving out the ids in excluded. Returns null on failure; the
     * caller closes the cursor.
     */
    public static Cursor queryFavoritePois(String excluded, BoundingBox bbox, DatabaseAccess dao) {

        try {
            double minLong = bbox.minLongitude;
            double maxLong = bbox.maxLongitude;
            double f = bbox.minLatitude;
            double maxLat = bbox.maxLatitude;

            StringBuilder str = new StringBuilder();
            str.append(" zsubject" + ".zisactive=1 AND  zguide.zisselected=1 ");
            str.append(" AND ").append("zpoi").append(".zsubject=").append("zsubject").append(".zidmtrip ");

            // As in queryPoisExcluding, excluded must be a ready comma-separated id list; empty or
            // null adds no clause.
            if (!TextUtils2.isEmpty(excluded)) {
                str.append(" AND ZPOI.z_pk not IN (" + excluded + ") ");
            }

            str.append(" AND (ZPOI.zlongitude BETWEEN ")
           .append(minLong)
           .append(" AND ")
           .append(maxLong)
           .append(") AND (ZPOI.zlatitude BETWEEN ")
           .append(f)
           .append(" AND ")
           .append(maxLat)
           .append(") AND (ZPOI.zfavorite=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) ");
            String strCondition = str.toString();
            String sortOrder = "ZPOI.zpopularityrank DESC LIMIT 10";

            StringBuilder joinsBuilder = new StringBuilder();
        
            joinsBuilder.append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ");
            joinsBuilder.append(" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf ");
            joinsBuilder.append(" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ");
            joinsBuilder.append(" left join zpoi on zpoi.zcity=city.zidmtrip ");
            joinsBuilder.append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", AppSettings.getLanguageCode(dao.context)));
            String joins = joinsBuilder.toString();

            String[] columns = {
                "ZPOI.z_pk",
                "ZPOI.zlatitude",
                "ZPOI.zlongitude",
                "zsubject.zidmtrip",
                PoiQueries.poiNameColumn(),
                "ZPOI.zrating",
                "ZSubject.ZCOLOR",
                "zsubject.ZSYMBOL",
            };

            // The favorite and box tests are in the WHERE clause, so the left joins behave like
            // inner joins for these rows.
            return dao.queryWithOrder("zsubject", joins, columns, strCondition, new String[0], sortOrder);
        } catch (Throwable th) {
            ExceptionReporter.logException(th, false);
            return null;
        }
    }

    /**
     * Returns a cursor with one row per displayable subject of the selected guide, ordered by
     * configured position. Returns null on failure.
     */
    public static Cursor querySubjects(DatabaseAccess dao) {
        try {
            Cursor local;
            String sortOrder;

            StringBuilder strConditionBuilder = new StringBuilder();
            strConditionBuilder.append(" zguide.zisselected=1 ");
            strConditionBuilder.append(" AND "+ "ZSUBJECT" + ".ZISACTIVE"+"=1 ");
            // A subject qualifies when it is active, not 'advertising' or 'free_text', and is
            // either of type 'accomodation' or 'arcticle', spelled as stored, or has at least one
            // POI in a guide city with a coordinate other than 0.
            strConditionBuilder.append(" AND ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'free_text'");
            strConditionBuilder.append(" AND ( zsubject.ztype='accomodation'");
            strConditionBuilder.append(" OR zsubject.ztype='arcticle'");
            strConditionBuilder.append(" OR ");
            strConditionBuilder.append(" ( select ZPOI.z_pk FROM ZPOI WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.zsubject=zsubject.zidmtrip AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)");    
            // The sub-select yields NULL when no POI matches, and NULL > 0 is not true in SQL, so
            // such subjects are left out.
            strConditionBuilder.append(" LIMIT 1 ) " ).append(">0 )");

            sortOrder = "ZSUBJECTCONFITEM" + ".ZPOSITION asc";

            StringBuilder joinsBuilder = new StringBuilder();
        
            joinsBuilder.append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ");
            joinsBuilder.append("left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf ");
            joinsBuilder.append("left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ");
            joinsBuilder.append(SqlFragments.subjectTranslationJoin("zsubject.zidmtrip",  AppSettings.getLanguageCode(dao.context)));
            String joins = joinsBuilder.toString();
                
            // With the columns placed after SELECT, the distinct before the first column applies
            // to the whole row, folding the duplicates produced when a guide has several cities.
            String[] columns = {
                " distinct ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP",
                PoiQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "zsubject.zname") + " AS ZSUBJECT_TRANSLATION",
                "ZSubject.ZCOLOR AS ZA_MAINCOLOR",
                "ZSubject.ZSYMBOL AS ZSYMBOL",
                "ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP",
            };

            // null selection args are passed since the condition has no placeholders.
            local = dao.queryWithOrder("ZSubject", joins, columns, strConditionBuilder.toString(), null, sortOrder);

            return local;
        } catch (Throwable th) {
            ExceptionReporter.logException(th, false);
            return null;
        }
    }


    /**
     * Same subject list as querySubjects, but the POI test also requires the subject's
     * configuration item to be shown on the map, and no distinct is applied, so a subject can
     * appear once per joined city.
     */
    public static Cursor querySubjectsOnMap(DatabaseAccess dao) {


        try {
            
            // The 'accomodation' and 'arcticle' branches skip the ZSHOW_ON_MAP test, so those
            // subjects are listed even when they are not shown on the map.
            String strCondition = " zguide.zisselected=1 "
                                 + " AND ZSUBJECT.ZISACTIVE=1 "
                                 + " AND ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'free_text'"
                                 + " AND ( zsubject.ztype='accomodation'"
                     + " OR zsubject.ztype='arcticle'"
                                       + " OR "
                                       + " ( select ZPOI.z_pk FROM ZPOI WHERE  ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1  and zpoi.zcity=city.zidmtrip AND ZPOI.zsubject=zsubject.zidmtrip AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)"    
                                       + " LIMIT 1 ) " + ">0 )";

            String sortOrder = "ZSUBJECTCONFITEM" + ".ZPOSITION asc";

        StringBuilder joinsBuilder = new StringBuilder();
    
        joinsBuilder.append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ");
        joinsBuilder.append("left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf ");
        joinsBuilder.append("left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ");
        joinsBuilder.append(SqlFragments.subjectTranslationJoin("zsubject.zidmtrip",  AppSettings.getLanguageCode(dao.context)));
        String joins = joinsBuilder.toString();
            
            
            String[] columns = {
                "ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP",
                PoiQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "zsubject.zname") + " AS ZSUBJECT_TRANSLATION",
                "ZSubject.ZCOLOR AS ZA_MAINCOLOR",
                "ZSubject.ZSYMBOL AS ZSYMBOL",
                "ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP",
        };

            return dao.queryWithOrder("ZSubject", joins, columns, strCondition, null, sortOrder);
        } catch (Throwable th) {
            ExceptionReporter.logException(th, false);
            return null;
        }
    }


     /**
      * Builds a search URL from coordinates given as strings; a blank string returns the bare maps
      * address, and a non-numeric string makes Double.valueOf throw NumberFormatException to the
      * caller.
      */
     public static String mapsUrlFromStrings(String oLat, String oLong){
		 if(!CommonUtils.isBlank(oLat) && !CommonUtils.isBlank(oLong))
		   return searchUrl( Double.valueOf(oLat), Double.valueOf(oLong));
		 else
		   return "https://maps.google.com/maps"; 
	 }
	 
	 /**
	  * Coordinates are printed with six decimals, for example 59.9139 becomes 59.913900; the
	  * locale passed to format decides the decimal separator, which must be a dot for the lat,lon
	  * pair to parse.
	  */
	 private static String searchUrl(double lat, double lon) {
    	return String.format(ImageUrls.locale,
			"https://www.google.com/maps/search/?api=1&query=%.6f,%.6f",
				lat, lon);
	 }

    /**
     * A null point gives the bare maps address; otherwise its latitude and longitude feed
     * searchUrl.
     */
    public static String searchUrlForPoint(org.mapsforge.geo.GeoPoint to) {
        if (to == null )
            return "https://maps.google.com/maps";
        
        return searchUrl(to.getLatitude(), to.getLongitude());
	}

     /**
      * Picks the most complete URL from what is valid. Both locations valid give
      * origin-to-destination coordinates; otherwise a non-blank label becomes the encoded
      * destination, with the origin added when valid; without a label a valid origin, else a valid
      * destination, becomes a search. Example: no valid origin, valid destination and label
      * "Harbour" give a directions URL to "Harbour" only, and the destination coordinates are not
      * used.
      */
     public static String directionsUrl(Location oLoc, Location dLoc, String dLabel){
    	boolean validDest = GeoUtils.isValidLocation(dLoc);
    	boolean validOrg = GeoUtils.isValidLocation(oLoc);
    	if(validDest && validOrg){
    		return String.format(ImageUrls.locale,
    			"https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%.6f,%.6f",
				oLoc.getLatitude(), oLoc.getLongitude(), dLoc.getLatitude(), dLoc.getLongitude());
    	}else if(!CommonUtils.isBlank(dLabel)){
    		// Uri.encode escapes the label so spaces and reserved characters cannot break the
    		// query string.
    		if(validOrg)
                return String.format(ImageUrls.locale,
    				"https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%s",
    				oLoc.getLatitude(), oLoc.getLongitude(), Uri.encode(dLabel));
    		else
                return String.format(ImageUrls.locale,
    				"https://www.google.com/maps/dir/?api=1&destination=%s",
    				Uri.encode(dLabel));
    	}else if(validOrg)
            return String.format(ImageUrls.locale,
    			"https://www.google.com/maps/search/?api=1&query=%.6f,%.6f",
    			oLoc.getLatitude(), oLoc.getLongitude());
    	 else if(validDest)
            return String.format(ImageUrls.locale,
    			"https://www.google.com/maps/search/?api=1&query=%.6f,%.6f",
    			dLoc.getLatitude(), dLoc.getLongitude());
    	// Reached only when neither location is valid and the label is blank.
    	return "https://maps.google.com/maps";
    }


    /**
     * Checks only for null, not coordinate validity. Both present give full directions, both null
     * the bare address, and one null gives directions with only the destination or only the
     * origin.
     */
    public static String directionsUrlFromPoint(Location from, org.mapsforge.geo.GeoPoint to) {
        if (from != null && to != null) {
			return String.format(ImageUrls.locale, "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%.6f,%.6f", from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
        } else if (from == null && to == null) {
            return "https://maps.google.com/maps";
        } else {
            return from == null 
            	? String.format(ImageUrls.locale, "https://www.google.com/maps/dir/?api=1&destination=%.6f,%.6f", to.getLatitude(), to.getLongitude())
            	: String.format(ImageUrls.locale, "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f", from.getLatitude(), from.getLongitude());
        }
    }

    /**
     * Builds full directions when both points exist and appends the travel mode from the
     * KEY_ROUTE_MODE setting: 1, also the default when unset, is walking, 2 is transit, and any
     * other value is driving.
     */
    public static String directionsUrlWithMode(org.mapsforge.geo.GeoPoint from, org.mapsforge.geo.GeoPoint to, Context context) {
    	if (from != null && to != null) {
    		String url = String.format(ImageUrls.locale, "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%.6f,%.6f", from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    		switch (AppSettings.getInstance(context).getInt("KEY_ROUTE_MODE", 1)) {
    		case 1: 
    			url += "&travelmode=walking";
    			break;
    		case 2: 
    			url += "&travelmode=transit";
    			break;
    		default: 
    			url += "&travelmode=driving";
    		}

    		return url;
    		} else if (from == null && to == null) {
    			return "https://maps.google.com/maps";
    		} else {
    			// With one point missing this falls back to a search on the other point, not to
    			// partial directions as directionsUrlFromPoint does.
    			return from == null ? searchUrlForLocation(to.asLocation()) : searchUrlForLocation(from.asLocation());
    	}
    }

    /**
     * Null gives the bare maps address; otherwise the location's coordinates go to searchUrl.
     */
    public static String searchUrlForLocation(Location location) {
        if (location == null )
            return "https://maps.google.com/maps";
        return searchUrl(location.getLatitude(), location.getLongitude() );
	}
	
	 
	 /**
	  * Reads a start point from the intent extras and opens the map in the route section for id
	  * through ActivityNavigator.
	  */
	 public static void startRouteFromIntent(Intent data, int id, BaseMtripActivity currentActivity){
		// Missing extras default to -500.0, outside the valid latitude range, and the point is
		// passed on without any check.
		org.mapsforge.geo.GeoPoint start = new org.mapsforge.geo.GeoPoint( data.getDoubleExtra("start_lat", -500.0), data.getDoubleExtra("start_lon", -500.0));
		currentActivity.getApplicationContext();
		MapManager.isDebug();
		// The false argument and AppSection.ROUTAGE are passed as fixed values; the start point
		// goes to saveLocationAndOpenMap as built from the intent.
		ActivityNavigator.saveLocationAndOpenMap(id, false, start, AppSection.ROUTAGE, currentActivity);
	
	 }
  
}
