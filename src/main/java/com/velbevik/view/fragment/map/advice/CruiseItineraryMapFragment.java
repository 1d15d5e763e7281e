/*
 * Draws one cruise's itinerary on the map and shows a balloon for the tapped stop. When the map
 * surface is ready, it starts a MapLoadTask. The task reads destination rows, keeps those for the
 * cruise id taken from the fragment arguments, and adds a numbered day marker for each valid
 * "lat;lng" geopoint. It joins the stops with outlined polylines, splitting a hop that crosses the
 * antimeridian or the prime meridian, and then fits the view. The task builds a label per stop in
 * the background, installs the labels in itemsByAnnotationId in onPostExecute, then opens the
 * first stop's balloon; a later marker tap runs the same lookup.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity2.Voyage;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.GuideQueries;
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
import com.velbevik.view.map.BaseMapFragment;
import com.velbevik.view.web.HtmlHelper;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.tahiti.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class CruiseItineraryMapFragment extends BaseMapFragment<SKMapSurfaceViewIMap> {
    /**
     * Read from the "ZDS_CRUISEID" argument; it stays 0 without arguments, and then
     * loadAnnotations returns an empty list without clearing or drawing anything.
     */
    private int cruiseId;
    /**
     * Set in setupComponents and used for every day marker and for the balloon; before that it is
     * still 0.
     */
    protected int mainColor;

    //annotation id -> label
    protected HashMap<Integer,LocatedLabel> itemsByAnnotationId = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Arguments may be absent, in which case cruiseId keeps its default and no route is
        // loaded.
        Bundle args = getArguments();
        if ( args != null ) {
            cruiseId = args.getInt("ZDS_CRUISEID");
        }
    }

    @Override
    public String getLogTag() {
        return "Map-Cruise-Iti";
    }

    @Override
    public final boolean prepareData() {
        // Nothing needs preparing ahead of the map; all data is loaded by the redraw task.
        return true;
    }

    @Override
    public void onSurfaceCreated(SKMapViewHolder mapHolder) {
        getClass().getName();
        final View view = getView();
        // A detached activity, a missing view or a null map ends setup here, so no load is started
        // and notifyReady is not called.
        if ( isActivityGone() || view == null || map == null ){
            return;
        }
        applyMapPreferences();
        ViewUtils.fadeOutHide(view.findViewById(R.id.hack_fake_bkg));
        // Here initLocationListener starts the itinerary load task rather than a location
        // listener.
        initLocationListener();
        map.setEnableMyLocation(true);
        notifyReady();
    }

    @Override
    public final void applyMapPreferences() {
        MapSettingsHelper.applyNavigationSettings(map);
    }

    @Override
    public final void setupComponents() {
        final Context context = getContext();

        mainColor = ContextCompat.getColor(context, R.color.mainColor);

    }

    @Override
    public final void initViews(View view) {
        super.initViews(view);

        //consume click events
        view.setOnClickListener(NoOpClickListener.INSTANCE);

    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Clearing and nulling the map makes showAnnotationInfo return early for any tap that
        // arrives after destruction.
        if ( itemsByAnnotationId != null ){
            itemsByAnnotationId.clear();
            itemsByAnnotationId = null;
        }

    }

    @Override
    public final void onMapStateChanged(boolean isZoomAvailable, boolean canZoomIn, boolean canZoomOut,boolean needZoomIn) {

    }

    @Override
    public final void onMapSetup() {
    }

    @Override
    public MapLoadTask createRedrawTask(BoundingBox box, boolean needsFitting, boolean avoidReload,boolean onlyPrintMode, boolean refreshAnyway) {
        // Only box, needsFitting and avoidReload reach the task; the other flags are not passed
        // on.
        return new MapLoadTask(box,needsFitting,avoidReload){
            // Filled off the UI thread and handed over in onPostExecute.
            final HashMap<Integer,LocatedLabel> labels = new HashMap<>();
            @Override
            protected final Object doInBackground(Object[] params) {
                return loadAnnotations();
            }
            @Override
            protected final void onPostExecute(Object _points) {
                ArrayList<MapAnnotation> points = (ArrayList<MapAnnotation>)_points;
                super.onPostExecute(points);
                // This assignment has to precede showAnnotationInfo, which looks the marker up in
                // itemsByAnnotationId; otherwise the first balloon would not open.
                itemsByAnnotationId = labels;
                //첫 번째 마커의 info window 열기.
                if ( points != null && points.size() > 0 ) {
                    // The list holds at most the first valid stop's marker, so this opens the
                    // balloon of the earliest drawn day.
                    SKAnnotation marker = points.get(0);
                    if (marker != null) {
                        showAnnotationInfo(marker);
                    }
                }
            }
            private ArrayList<MapAnnotation> loadAnnotations(){

                ArrayList<MapAnnotation> markers = new ArrayList<>();
                SKBoundingBox bbox = null;
                Cursor cursor = null;
                try {
                    // A zero or negative id means no cruise was given; the empty result leaves the
                    // map as it was.
                    if ( cruiseId <= 0 ){
                        return markers;
                    }
                    Context context = getContext();
                    // Old annotations are dropped first so a redraw does not duplicate them.
                    map.clearMap();
                    SimpleDateFormat isoDateFormat = IsoDateFormats.newTime24Format();
                    SimpleDateFormat localDateFormat = LocalDateFormats.hourMinuteFormat(context);
                    // points of the current polyline segment
                    ArrayList<SKCoordinate> geopoint_list = new ArrayList<>();
                    // The query returns destinations for every cruise; rows of other cruises are
                    // skipped inside the loop.
                    cursor = TripDataHelper.queryDestinations(SuggestionDao.getInstance(getContext()));
                    // Rewinding to -1 makes the first moveToNext land on row 0.
                    if ( cursor != null )
                        cursor.moveToPosition(-1);//위치를 초기화...
                    String geopoint_s;
                    String[] geopoint_parts;
                    // geopoint_start is the previous valid stop and stays null until the first
                    // one, so the first stop is never split.
                    SKCoordinate geopoint_target, geopoint_start = null;
                    int daycount;
                    Typeface typeface = Typefaces.defaultFont();
                    SKMapSurfaceView mapView = map.getMapSurfaceView();
                    // Pre-incremented before each polyline, so the first one drawn gets 11 and
                    // each later one gets one more.
                    int cros_antimeridian = 10;
                    while ( cursor != null && cursor.moveToNext() ) {
                        if (cruiseId != cursor.getInt(cursor.getColumnIndex("ZDS_CRUISEID"))) {
                            continue;//next
                        }
                        geopoint_s = cursor.getString(cursor.getColumnIndex("ZDESTINATION_GEOPOINT"));
                        // The geopoint must be exactly "lat;lng". Blank or other shapes, or a
                        // non-numeric part, skip the row without a marker.
                        if ( !TextUtils2.isBlank(geopoint_s) && (geopoint_parts = geopoint_s.split(";")).length == 2 ){
                            double gps_lat, gps_lng;
                            try {
                                // Either part failing to parse skips the row, like an out-of-range
                                // coordinate below.
                                gps_lat = Double.valueOf(geopoint_parts[0]);
                                gps_lng = Double.valueOf(geopoint_parts[1]);
                            } catch (NumberFormatException e) {
                                continue;
                            }
                            if ( CoordinateValidator.isValidCoordinate(gps_lat,gps_lng) ) {
                                geopoint_target = org.mapsforge.geo.GeoPoint.create(gps_lat, gps_lng);
                            }
                            else {
                                // null 일 경우 지도에 표시가 되지 않음.
                                continue;
                            }
                            if ( geopoint_start != null ){
                                // 좌측과 우측이 나뉘는 경우, 선분끼리 만나는 지점을 찾음
                                double geopoint_start_lng = (geopoint_start.getLongitude() + 360) % 360;
                                double geopoint_target_lng = (gps_lng + 360) % 360;
                                // 180과 -180은 구분은 안 되는 좌표이나 연산에 사용하기 위해 (전체 크기가 동일한) 360도 좌표계로 변환한 lng를 변수로 담아둠.
                                if ( geopoint_start_lng > 180 && geopoint_target_lng < 180 ){
                                    double cross_lng = (360 - Math.abs(geopoint_start_lng - geopoint_target_lng) < 180) ? 0 : -180;
                                    // When the hop crosses -180 the denominator is gps_lng - 360,
                                    // so the target is placed west of -180. Example: start
                                    // (10, -170), target (20, 170) gives slope 10 / (-190 + 170) = -0.5.
                                    double slope = (gps_lat - geopoint_start.getLatitude()) / ((cross_lng == 0 ? gps_lng : (-180-(180-gps_lng))) - geopoint_start.getLongitude());
                                    // This is the latitude where the hop meets the closing longitude.
                                    // With the example above it is 0.5*180 + (10 - 85) = 15.
                                    double lat_mid = slope*cross_lng+(geopoint_start.getLatitude()-(geopoint_start.getLongitude()*slope));
                                    // This ends the current segment on the crossing longitude
                                    // before the segment is drawn.
                                    geopoint_list.add(org.mapsforge.geo.GeoPoint.create(lat_mid,(360 - Math.abs(geopoint_start_lng - geopoint_target_lng) < 180) ? 0 : -180));
                                    mapView.addPolyline(
                                            MapSettingsHelper.createOutlinedPolyline(
                                                    ++cros_antimeridian,
                                                    geopoint_list,
                                                    getResources()
                                                  )
                                                       );
                                    // Only the first polyline drawn sets bbox; later segments
                                    // leave it unchanged.
                                    if ( bbox == null ){
                                        bbox = BoundingBox.boundingBoxOfCoordinates(geopoint_list);
                                    }
                                    geopoint_list.clear();
                                    // The new segment starts at the same latitude on the opposite
                                    // side, +180, or on 0 again for a prime meridian crossing.
                                    geopoint_list.add(org.mapsforge.geo.GeoPoint.create(lat_mid,(360 - Math.abs(geopoint_start_lng - geopoint_target_lng) < 180) ? 0 : 180));
                                }
                                else if ( geopoint_start_lng < 180 && geopoint_target_lng > 180 ){
                                    double cross_lng = (360 - Math.abs(geopoint_start_lng - geopoint_target_lng) < 180) ? 0 : 180;
                                    double slope = (gps_lat - geopoint_start.getLatitude()) / ((cross_lng == 0 ? gps_lng : (180+(180+gps_lng))) - geopoint_start.getLongitude());
                                    double lat_mid = slope*cross_lng+(geopoint_start.getLatitude()-(geopoint_start.getLongitude()*slope));
                                    geopoint_list.add(org.mapsforge.geo.GeoPoint.create(lat_mid, (360 - Math.abs(geopoint_start_lng - geopoint_target_lng) < 180) ? 0 : 180));
                                    mapView.addPolyline(
                                            MapSettingsHelper.createOutlinedPolyline(
                                                    ++cros_antimeridian,
                                                    geopoint_list,
                                                    getResources()
                                                  )
                                                       );
                                    if ( bbox == null ){
                                        bbox = BoundingBox.boundingBoxOfCoordinates(geopoint_list);
                                    }
                                    geopoint_list.clear();
                                    geopoint_list.add(org.mapsforge.geo.GeoPoint.create(lat_mid, (360 - Math.abs(geopoint_start_lng - geopoint_target_lng) < 180) ? 0 : -180));
                                }
                            }
                            // Add the destination point to the route
                            geopoint_list.add(geopoint_target);
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));
                            // The day number comes from the row's start date after
                            // DateUtil.convertTimeZone, and it is shown as the marker text.
                            daycount = TripDataHelper.getDayIndex(cursor, DateUtil.convertTimeZone(cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate")),true));
                            MapAnnotation marker = ViewUtils.createDayMarker(id,gps_lat,gps_lng,false,mainColor,StringFormatter.format(context,"%d",daycount),context,typeface);
                            // Every valid stop gets a marker on the map, but only the first goes
                            // into the returned list.
                            if (markers.size() <= 0) {
                                markers.add(marker);//put first marker in
                            }
                            // add it to overlays
                            map.addAnnotationWithSettings(marker,SKAnimationSettings.ANIMATION_NONE);
                            // Labels are keyed by the row _id, the same id passed to
                            // createDayMarker, so showAnnotationInfo can find them from the tapped
                            // marker.
                            labels.put(id,buildItineraryPoint(id, daycount, gps_lat, gps_lng, isoDateFormat, localDateFormat, cursor, context));
                            // Set only after a valid point, so skipped rows do not break the line;
                            // the next hop runs from the last drawn stop.
                            geopoint_start = geopoint_target;
                        }
                    }
                    // Draws the segment still open after the loop. Fitting happens only when at
                    // least one point was drawn, with a padding of 150 on each axis.
                    if ( geopoint_list.size() > 0 ) {
                        mapView.addPolyline(
                                MapSettingsHelper.createOutlinedPolyline(
                                        ++cros_antimeridian,
                                        geopoint_list,
                                        getResources()
                                        )
                                );
                        if ( bbox == null ){
                            bbox = BoundingBox.boundingBoxOfCoordinates(geopoint_list);
                        }
                        fitBoundingBox(bbox, 150, 150);
                    }
                }
                catch (Exception e){
                    // Any failure is logged and the markers collected so far are still returned;
                    // finally closes the cursor on both paths.
                    ExceptionReporter.logException(e,false);
                }
                finally {
                    CommonUtils.closeCursor(cursor);
                }
                return markers;
            }
        };//map load task
    }

    @Override
    public final BoundingBox loadMapDefinition() {
        return null;
    }

    /**
     * Builds the balloon content for one destination row. styledText gets the arrival and
     * departure times, label gets the day number, website gets an image URL chosen by guide type,
     * and code ends up holding the stop name. The cursor must be positioned on the row and must
     * carry every column read here.
     */
    public static LocatedLabel buildItineraryPoint(
            int id,
            int daycount,
            double gps_lat,
            double gps_lng,
            SimpleDateFormat isoDateFormat, SimpleDateFormat localDateFormat,
            Cursor cursor,
            Context context){

        String notes;
        LocatedLabel itinerary_item = new LocatedLabel(gps_lat,gps_lng);
        // Both times are reformatted from the ISO 24-hour format to the local hour:minute format.
        // Either time may be blank, and the two-space separator is added only when both are
        // present.
        String arrivingtime = cursor.getString(cursor.getColumnIndex("ZDS_STARTTIME"));
        String departuretime = cursor.getString(cursor.getColumnIndex("ZDS_ENDTIME"));
        StringBuilder sb = new StringBuilder();
        if ( !TextUtils2.isBlank(arrivingtime) ){
            sb.append(context.getString(R.string.Arriving).toUpperCase())
                    .append(" ")
                    .append(HtmlHelper.strong(LocalDateFormats.reformatDate(arrivingtime,isoDateFormat,localDateFormat)));
        }
        if ( !TextUtils2.isBlank(departuretime) ){
            if ( !TextUtils2.isBlank(arrivingtime) ){
                sb.append("&nbsp;&nbsp;");
            }
            sb.append(context.getString(R.string.Departing).toUpperCase())
                    .append(" ")
                    .append(HtmlHelper.strong(LocalDateFormats.reformatDate(departuretime,isoDateFormat,localDateFormat)));
        }
        notes = sb.toString();
        itinerary_item.styledText = CommonUtils.fromHtmlPlain(notes);
        itinerary_item.id = id;
        itinerary_item.label = StringFormatter.format(context,"%d",daycount);
        itinerary_item.code = StringFormatter.format(context,"%s %d",context.getString(R.string.Day),daycount);
        String ZDS_ZNAME2 = null, picture_url = null;
        int ZDS_ZDAYDESTINATION = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAYDESTINATION"));
        String ZDS_GUIDENAME = cursor.getString(cursor.getColumnIndex("ZDS_GUIDENAME"));
        // A null column becomes "", which splits to one element, so has_guide_icon is false. Index
        // 1 is the presence check, index 2 is parsed as an integer for ImageUrls, and index 3 is
        // the icon URL.
        String[] icon_data = TextUtils2.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZFIRSTVISITINFO"))).split("---###---");
        //icon_data
        //3:  icon url
        boolean has_guide_icon = icon_data.length>1 && !TextUtils2.isBlank(icon_data[1]);
        String guide_sku = cursor.getString(cursor.getColumnIndex("ZGUIDE_SKU"));
        String travel_type = DatabaseAccess.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");
        boolean is_default_new = "default_new".equalsIgnoreCase(travel_type);
        // A stop counts as main-trip only when the column is positive and the travel type is not
        // "default_new", compared without regard to case.
        int ZDS_ZMAINTRIP = (cursor.getInt(cursor.getColumnIndex("ZDS_ZMAINTRIP")) <= 0 || is_default_new) ? 0 : 1;
        int ZDS_ZIDM = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
        // Image and name rules differ depending on whether GuideQueries.isEmptyOrGhostCity accepts
        // the guide sku.
        if ( GuideQueries.isEmptyOrGhostCity(guide_sku) ) {
            picture_url = cursor.getString(cursor.getColumnIndex("ZDS_ZPICTUREURI"));
            // The picture wins when it is set and either there is no guide icon or the stop is a
            // non-main-trip stop with a positive ZDS_ZIDM. Otherwise the guide icon is used, and
            // failing that the guide map list.
            if ( (!TextUtils2.isBlank(picture_url)) && ( !has_guide_icon || (ZDS_ZMAINTRIP<=0 && ZDS_ZIDM>0) ) ){
                itinerary_item.website = picture_url;
            }
            else if ( has_guide_icon ){
                //guides icon
                String icon_image = icon_data[3];
                if ( TextUtils2.isBlank(icon_image) ){
                    // A blank icon URL is rebuilt from field 2 as an integer and field 1.
                    icon_image = ImageUrls.imageUrl(Integer.valueOf(icon_data[2]),icon_data[1]);
                }
                itinerary_item.website = icon_image;
            }
            else {
                String icon_id;
                if ( Voyage.isDefaultName(travel_type) ){
                    StringBuilder mock = new StringBuilder();
                    mock.append(guide_sku).append("---###---").append("-1").append("---###---").append(ZDS_ZIDM).append("---###---").append("-1");
                    icon_id = mock.toString();
                } else {
                    icon_id = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_MAP_LIST"));
                }
                // The parsed entry is null when no entry qualifies; field 3 of a found entry is
                // its image URL.
                String[] icon_id_data = parseGuideMap(icon_id);
                //3: icon image url
                if ( !TextUtils2.allBlank(icon_id_data) ){
                    itinerary_item.website = icon_id_data[3];
                }
            }
            // Main-trip stops get a built day title; other stops use ZDS_ZNAME2, then ZDS_ZNAME,
            // then "".
            if ( ZDS_ZMAINTRIP > 0 ) {
                ZDS_GUIDENAME = TripDataHelper.buildDayTitle(icon_data, ZDS_ZDAYDESTINATION, context);
            }
            else {
                ZDS_ZNAME2 = cursor.getString(cursor.getColumnIndex("ZDS_ZNAME2"));
                if ( !TextUtils2.isBlank(ZDS_ZNAME2) ){
                    ZDS_GUIDENAME = ZDS_ZNAME2;
                }
                else {
                    String ZDS_ZNAME = cursor.getString(cursor.getColumnIndex("ZDS_ZNAME"));
                    ZDS_GUIDENAME = TextUtils2.emptyIfNull(ZDS_ZNAME);
                }
            }
        }
        else {
            // In this branch a main-trip stop with a guide icon uses the icon URL, or one rebuilt
            // from fields 2 and 1. Any other stop uses the picture only when it is set.
            if ( ZDS_ZMAINTRIP>0 && icon_data.length>1 && !TextUtils2.isBlank(icon_data[1]) ) {
                itinerary_item.website = icon_data[3];
                if ( TextUtils2.isBlank(itinerary_item.website) ){
                    itinerary_item.website = ImageUrls.imageUrl(Integer.valueOf(icon_data[2]),icon_data[1]);
                }
            }
            else {
                picture_url = cursor.getString(cursor.getColumnIndex("ZDS_ZPICTUREURI"));
                if ( !TextUtils2.isBlank(picture_url) ){
                    itinerary_item.website = picture_url;
                }
            }
            // A non-blank ZDS_ZNAME2 always names the stop here. Otherwise a non-main stop may
            // keep the ZDS_GUIDENAME column value, which can be null.
            ZDS_ZNAME2 = cursor.getString(cursor.getColumnIndex("ZDS_ZNAME2"));
            if ( !TextUtils2.isBlank(ZDS_ZNAME2) ){
                ZDS_GUIDENAME = ZDS_ZNAME2;
            }
            else if ( ZDS_ZMAINTRIP<=0 ) {
                // falls back to the guide name when the step has no name
                String ZDS_ZNAME = cursor.getString(cursor.getColumnIndex("ZDS_ZNAME"));
                if ( !TextUtils2.isBlank(ZDS_ZNAME) ){
                    ZDS_GUIDENAME = ZDS_ZNAME;
                }
            }
            else {
                ZDS_GUIDENAME = TripDataHelper.buildDayTitle(icon_data, ZDS_ZDAYDESTINATION, context);
            }
        }
        // This replaces the "Day N" text set above with the chosen name.
        itinerary_item.code = ZDS_GUIDENAME;
        return itinerary_item;
    }

    /**
     * Returns the first guide map entry of five fields whose image field is set.
     */
    private static String[] parseGuideMap(String map_id_data){
        // A blank input returns null without splitting.
        if ( TextUtils2.isBlank(map_id_data)){
            return null;
        }
        // Entries are separated by "_#_" and fields by "---###---". Only 5-field entries count,
        // and field 3 must be non-blank and not "-1"; for example, an entry with "-1" in field 3
        // is passed over for the next one.
        String[] guide_sku_ar = map_id_data.split("_#_");
        String[] guide_sku_data;
        for ( String row : guide_sku_ar ) {
            guide_sku_data = row.split("---###---");
            if (guide_sku_data.length == 5) {
                if ( !TextUtils2.isBlank(guide_sku_data[3]) && !"-1".equalsIgnoreCase(guide_sku_data[3]) ) {
                    return guide_sku_data;
                }
            }
        }
        return null;
    }

    protected final void showAnnotationInfo(SKAnnotation sk_marker){
        // Returns without change when there is no balloon view, no marker, or no labels loaded
        // yet, and also for a marker whose id has no label.
        if ( balloonView == null || sk_marker == null || itemsByAnnotationId == null || itemsByAnnotationId.isEmpty() ){
            return;
        }
        LocatedLabel place = itemsByAnnotationId.get(sk_marker.getUniqueID());
        if ( place == null ){
            return;
        }
        clearOverlays();
        // The plain marker is swapped for a highlighted one (flag true) with the same id, and an
        // unhighlighted copy is kept in overlayAnnotation.
        map.removeAnnotation(place.id);
        Context context = getContext();
        Typeface typeface = Typefaces.defaultFont();
        overlayAnnotation = ViewUtils.createDayMarker(place.id, place.getLatitude(), place.getLongitude(), false, mainColor, place.label, context, typeface);
        map.addAnnotation(ViewUtils.createDayMarker(place.id, place.getLatitude(), place.getLongitude(), true, mainColor, place.label, context, typeface));
        // Fills balloonView from the label, then slides it into view.
        MarkerBalloonFactory.bindDepartureBalloon(place, mainColor, balloonView);
        ViewUtils.showWithSlideUp(balloonView);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_sk_iti_cruise;
    }

    @Override
    public void onAnnotationSelected(SKAnnotation sk_marker) {
        // A tap takes the same path as the automatic opening of the first balloon after loading.
        showAnnotationInfo(sk_marker);
    }

    @Override
    public final void initLocation() {

    }

    @Override
    public final void initLocationListener() {
        // Called from onSurfaceCreated, so the route is drawn once the map surface exists, with no
        // initial bounding box.
        startLoadTask(null, true, false, null, false, false);
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion sk_region) {

    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion sk_region) {

    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion sk_region) {

    }
}
