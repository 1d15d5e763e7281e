/*
 * Draws a trip itinerary on the map. A redraw task reads the destination rows in the background
 * and places a numbered day marker per row. It joins the rows in order with outlined polylines and
 * builds a label for each row, keyed by its id. Polylines are split where the route crosses
 * longitude 180 or 0, so segments do not wrap the wrong way around the globe. When loading ends,
 * the labels replace the fragment's annotation lookup and the first marker's info is shown; the
 * map is fitted to the first drawn segment, or to the whole route when it has no split.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.LocatedLabel;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.MapSettingsHelper;
import com.velbevik.tools.StringFormatter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.util.DateUtil;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.velbevik.view.travel.menu.VoyageItemsAdapter;
import org.mapsforge.geo.GeoPoint;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKMapSurfaceView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ItineraryMapLoader extends CruiseItineraryMapFragment {
    @Override
    public final String getLogTag() {
        return "Map-Travel-Iti";
    }

    @Override
    public final MapLoadTask createRedrawTask(final BoundingBox bbox, boolean noScale, final boolean force, boolean avoidMoveFirst, boolean checkZoom) {
        // Each call returns a fresh task with its own empty label map, so labels from an earlier
        // redraw are not carried over.
        return new MapLoadTask(bbox, noScale, force) {
            // Filled off the UI thread and handed over in onPostExecute.
            final HashMap<Integer, LocatedLabel> labels = new HashMap<>();

            @Override
            protected final Object doInBackground(Object[] params) {
                return loadDestinations();
            }

            @Override
            protected final void onPostExecute(Object item) {
                ArrayList<MapAnnotation> markers = (ArrayList<MapAnnotation>) item;
                super.onPostExecute(markers);
                // Replaces the lookup wholesale, so ids missing from this load no longer resolve;
                // after a failed load it holds only the rows read before the failure.
                itemsByAnnotationId = labels;
                // The list holds at most the first drawn day marker, so this opens the info of the
                // earliest valid destination.
                if (markers != null && markers.size() > 0) {
                    SKAnnotation annotation = markers.get(0);
                    if (annotation != null) {
                        showAnnotationInfo(annotation);
                    }
                }

            }

            // Clears the map, then rebuilds it and the labels from the destination
            // rows. On any exception the markers gathered so far are returned. The cursor is
            // closed in every case.
            private ArrayList<MapAnnotation> loadDestinations() {
                ArrayList<MapAnnotation> markers = new ArrayList();
                SKBoundingBox fitBoundingBox = null;
                Cursor cursor = null;
                try {
                    Context context = getContext();
                    // Clears everything first so markers and polylines from a previous load don't
                    // pile up.
                    map.clearMap();
                    SimpleDateFormat timeFormat = IsoDateFormats.newTime24Format();
                    SimpleDateFormat hhmmMediumFormat = LocalDateFormats.hourMinuteFormat(context);
                    // Polyline ids start after 10 and rise by one per closed segment, e.g. 11 and
                    // 12 for two splits, then the last open segment takes 13.
                    int annotationId = 10;
                    ArrayList<SKCoordinate> coords = new ArrayList();
                    SKCoordinate lastCoordinate = null;
                    cursor = TripDataHelper.queryDestinations(SuggestionDao.getInstance(getContext()));
                    DateFormat dateFormat = LocalDateFormats.monthDayFormat(context);
                    if (cursor != null) {
                        // Rewinds before the first row so the loop's first moveToNext lands on row
                        // 0.
                        cursor.moveToPosition(-1);
                    }
                    Typeface typeface = Typefaces.defaultFont();
                    SKMapSurfaceView mapSurfaceView = map.getMapSurfaceView();

                    double fromLat;
                    double fromLng;
                    double important_point;
                    // Rows are taken in cursor order, and that order decides how the polyline
                    // joins them.
                    while (cursor != null && cursor.moveToNext()) {
                        String geopoint = cursor.getString(cursor.getColumnIndex("ZDESTINATION_GEOPOINT"));
                        if (!TextUtils2.isBlank(geopoint)) {
                            // The geopoint text must split into exactly two parts, e.g.
                            // "59.9;10.7" gives latitude 59.9 and longitude 10.7; anything else
                            // skips the row.
                            String[] parts = geopoint.split(";");
                            if (parts.length == 2) {
                                // A non-numeric part skips the row like an invalid coordinate.
                                try {
                                    fromLat = Double.valueOf(parts[0]);
                                    fromLng = Double.valueOf(parts[1]);
                                } catch (NumberFormatException e) {
                                    continue;
                                }
                                // Invalid coordinates skip the row without updating
                                // lastCoordinate, so the next valid row is joined to the last
                                // valid one.
                                if (CoordinateValidator.isValidCoordinate(fromLat, fromLng)) {
                                    SKCoordinate currentCoordinate = GeoPoint.create(fromLat, fromLng);
                                    // Start a new polyline segment where consecutive destinations lie on opposite sides of 180 in 0..360 longitude
                                    if (lastCoordinate != null) {
                                        // Both longitudes are mapped into 0..360, e.g. -170
                                        // becomes 190, so a crossing shows as one value above 180
                                        // and the other below.
                                        important_point = (lastCoordinate.getLongitude() + 360.0D) % 360.0D;
                                        double second_lond = (fromLng + 360.0D) % 360.0D;
                                        if (important_point > 180.0D && second_lond < 180.0D) {
                                            double important_lat = lastCoordinate.getLatitude();
                                            double firstLongitude = lastCoordinate.getLongitude();
                                            // Line through the previous point and the current one
                                            // shifted by -360, evaluated at longitude -180. For
                                            // example, (10, -170) to (20, 170) gives m = -0.5, b =
                                            // -75 and important_lat2 = 15. A split at longitude 0
                                            // takes the unshifted line instead.
                                            double m = (fromLat - important_lat) / (-180.0D - (180.0D - fromLng) - firstLongitude);
                                            double b = important_lat - firstLongitude * m;
                                            double important_lat2 = m * -180.0D + b;
                                            // When the two longitudes lie more than 180 apart in
                                            // 0..360 terms, the route crosses longitude 0 instead.
                                            // For example, (40, -10) to (50, 10) maps to 350 and
                                            // 10, 360 - 340 = 20 is below 180, and interpolating
                                            // at longitude 0 gives latitude 45.
                                            if (360.0D - Math.abs(important_point - second_lond) < 180.0D) {
                                                important_lat2 = important_lat + (fromLat - important_lat) * -firstLongitude / (fromLng - firstLongitude);
                                                // The segment ends at the crossing point and is
                                                // drawn, and the next one starts at the same point
                                                // so the line stays continuous.
                                                coords.add(GeoPoint.create(important_lat2, 0.0D));
                                                ++annotationId;
                                                mapSurfaceView.addPolyline(MapSettingsHelper.createOutlinedPolyline(annotationId, coords, getResources()));
                                                // Only the first drawn segment sets the fit box;
                                                // later segments don't widen it.
                                                if (fitBoundingBox == null) {
                                                    fitBoundingBox = BoundingBox.boundingBoxOfCoordinates(coords);
                                                }

                                                coords.clear();
                                                coords.add(GeoPoint.create(important_lat2, 0.0D));
                                            } else {
                                                // Ends the segment at -180 and restarts at 180 with
                                                // the same latitude, so each piece stays on one side
                                                // of the map.
                                                coords.add(GeoPoint.create(important_lat2, -180.0D));
                                                ++annotationId;
                                                mapSurfaceView.addPolyline(MapSettingsHelper.createOutlinedPolyline(annotationId, coords, getResources()));
                                                if (fitBoundingBox == null) {
                                                    fitBoundingBox = BoundingBox.boundingBoxOfCoordinates(coords);
                                                }

                                                coords.clear();
                                                coords.add(GeoPoint.create(important_lat2, 180.0D));
                                            }
                                        } else if (important_point < 180.0D && second_lond > 180.0D) {
                                            double important_lat = lastCoordinate.getLatitude();
                                            double firstLongitude = lastCoordinate.getLongitude();
                                            // Mirror case, with the previous longitude below 180
                                            // and the current one above. For example, (10, 170) to
                                            // (20, -170) gives m = 10 / 20 = 0.5, b = -75, and
                                            // latitude 15 at longitude 180.
                                            double m = (fromLat - important_lat) / (fromLng + 360.0D - firstLongitude);
                                            double b = important_lat - firstLongitude * m;
                                            double important_lat2 = m * 180.0D + b;
                                            if (360.0D - Math.abs(important_point - second_lond) < 180.0D) {
                                                // Same interpolation at longitude 0 as in the branch
                                                // above, used when the longitudes lie more than 180
                                                // apart.
                                                important_lat2 = important_lat + (fromLat - important_lat) * -firstLongitude / (fromLng - firstLongitude);
                                                coords.add(GeoPoint.create(important_lat2, 0.0D));
                                                ++annotationId;
                                                mapSurfaceView.addPolyline(MapSettingsHelper.createOutlinedPolyline(annotationId, coords, getResources()));
                                                if (fitBoundingBox == null) {
                                                    fitBoundingBox = BoundingBox.boundingBoxOfCoordinates(coords);
                                                }

                                                coords.clear();
                                                coords.add(GeoPoint.create(important_lat2, 0.0D));
                                            } else {
                                                // Closes at 180 and reopens at -180, the reverse of
                                                // the other branch.
                                                coords.add(GeoPoint.create(important_lat2, 180.0D));
                                                ++annotationId;
                                                mapSurfaceView.addPolyline(MapSettingsHelper.createOutlinedPolyline(annotationId, coords, getResources()));
                                                if (fitBoundingBox == null) {
                                                    fitBoundingBox = BoundingBox.boundingBoxOfCoordinates(coords);
                                                }

                                                coords.clear();
                                                coords.add(GeoPoint.create(important_lat2, -180.0D));
                                            }
                                        }
                                    }

                                    // Added after any split, so the current point either begins
                                    // the new segment or extends the open one.
                                    coords.add(currentCoordinate);
                                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                                    int value = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAY"));
                                    // The marker uses the row's _id as its annotation id and shows
                                    // the ZDS_ZDAY number as text, e.g. day 3 shows "3".
                                    MapAnnotation annotation = ViewUtils.createDayMarker(id, fromLat, fromLng, false, mainColor, StringFormatter.format(context, "%d", value), context, typeface);
                                    // Only the first valid row's marker is returned; the rest are
                                    // drawn but not collected.
                                    if (markers.isEmpty()) {
                                        markers.add(annotation);
                                    }

                                    map.addAnnotationWithSettings(annotation, SKAnimationSettings.ANIMATION_NONE);
                                    // Start and end dates are read from the row and turned into
                                    // the label's date-range text below.
                                    long startDateMs = DateUtil.convertTimeZone(cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate")), true);
                                    long endDateMs = cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate"));
                                    LocatedLabel item = buildItineraryPoint(id, value, fromLat, fromLng, timeFormat, hhmmMediumFormat, cursor, context);
                                    item.styledText = CommonUtils.fromHtmlPlain(VoyageItemsAdapter.formatRange(startDateMs, endDateMs, dateFormat, false, null));
                                    // Keyed by row id, the same id as the marker, so a tapped
                                    // marker can find its label; a repeated id keeps the later
                                    // row.
                                    labels.put(id, item);
                                    lastCoordinate = currentCoordinate;
                                }
                            }
                        }
                    }

                    // Draws the still-open segment; with no valid rows nothing is drawn and the
                    // map is not refitted.
                    if (coords.size() > 0) {
                        mapSurfaceView.addPolyline(MapSettingsHelper.createOutlinedPolyline(annotationId + 1, coords, getResources()));
                        if (fitBoundingBox == null) {
                            fitBoundingBox = BoundingBox.boundingBoxOfCoordinates(coords);
                        }

                        // Fitting happens only here, so a load that throws earlier leaves the view
                        // where it was.
                        fitBoundingBox(fitBoundingBox, 150, 150);
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return markers;
                } finally {
                    CommonUtils.closeCursor(cursor);
                }

                return markers;
            }
        };
    }
}
