/*
 * A mapsforge MapView base that stacks item overlays, route and path lines, a location marker and
 * a text label over the map, and fills them from database cursors, KML files and a background
 * query. The constructor creates the overlays and buildOverlays adds them to the map. showMapDef
 * stores the tile bounds in mapTileDef, which loadSubjects, focusItem, showStreetViewPath and
 * onSizeChanged read. Item taps and selections go to the MapListener set by setBaloonEvenHandler.
 * Caches, overlays and the listener live until c(), which marks the view destroyed and nulls most
 * of them, which is why many methods null-check their fields.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.kmlreader.parser.model.KmlDocument;
import com.kmlreader.parser.model.KmlPlacemark;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.MapController;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlay.ItemListOverlay;
import com.velbevik.osm.views.overlay.ItemOverlay;
import com.velbevik.osm.views.overlay.ItemOverlay2;
import com.velbevik.osm.views.overlay.MarkerOverlay;
import com.velbevik.osm.views.overlay.MyLocationOverlay;
import com.velbevik.osm.views.overlay.PolylineOverlay;
import com.velbevik.osm.views.overlay.SingleItemOverlay;
import com.velbevik.osm.views.overlay.StreetViewOverlay;
import com.velbevik.osm.views.overlay.TextLabelOverlay;
import com.velbevik.osm.views.overlay.UserRoutingOverlay;
import com.velbevik.osm.views.overlay.ZoomRangeOverlay;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.tahiti.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.mapsforge.android.maps.MapView;

@SuppressWarnings("unchecked")
public abstract class BaseMapView extends MapView implements MapController {
    /**
     * Receives long presses, taps and balloon requests from the items. Each caller copies it into
     * a local before the null check, and c() sets it to null.
     */
    protected MapListener listener;
    AppSettings prefs;
    /**
     * Big marker drawables built by getItemDrawable. The key is the tile name alone, so two types
     * that share a tile get whichever drawable was built first.
     */
    HashMap<String, Drawable> balloonIconCache;
    /**
     * Small marker drawables for plain PointItems, keyed by the point's phone field, which holds
     * the icon name.
     */
    HashMap<String, Drawable> itemIconCache;
    /**
     * Set only by setEnableMyLocation, and read only by setNorthOrientation; it does not switch
     * the location overlay on or off.
     */
    boolean myLocationEnabled = false;
    /**
     * Set once by c(). It stops l(), drawable creation, PointItem balloon requests and the subject
     * cursor loop in loadSubjects.
     */
    boolean destroyed = false;
    protected final DatabaseAccess database;
    /**
     * Bounds of the current tile, set by showMapDef. While it is null, loadSubjects, focusItem and
     * onSizeChanged do nothing.
     */
    protected BoundingBox mapTileDef;
    private MyLocationOverlay myLocationOverlay;
    private UserRoutingOverlay userRoutingOverlay;
    /**
     * Route endpoints held in pathOverlay. They are kept here so setRouteOverlays can replace them
     * and loadSubjects can move them back to the end of the list.
     */
    protected PointItem startItem;
    protected PointItem endItem;
    private LabelOverlay labelOverlay;
    /**
     * c() disposes it but does not null it. It is in the overlay list only if showTraffic
     * was on when buildOverlays ran, and loadCityAreas fills it only while showTraffic is on.
     */
    ZoomRangeOverlay markerOverlay;
    /**
     * Search results from loadSearchResults. It is the first overlay that a(MotionEvent, Overlay)
     * hit-tests.
     */
    protected ItemListOverlay resultOverlay;
    protected ItemListOverlay nonTappableOverlay;
    /**
     * Holds subject or favourite POIs from loadSubjects and refreshItems, or the single item from
     * showSingleItem. showPath, resetView and showMapDef change its minZoom.
     */
    protected ItemListOverlay routeOverlay;

    /**
     * Text marker used as the view's single label, created by showLabel. Its text size comes from
     * the same dimension as MarkerItem's.
     */
    public static final class LabelOverlay extends MarkerOverlay<String> {
        public LabelOverlay(Context context, MapView mapView) {
            super(context, mapView);
        }

        @Override
        public final float getTextSize(Context context) {
            return context.getResources().getDimension(R.dimen.view_marker_text_size_number);
        }

        @Override
        public final String getText() {
            // A null text reads as empty, so the label that buildOverlays adds through
            // showLabel(null) draws no text.
            return text != null ? text : "";
        }
    }

    /**
     * Key from the constructor used to pick the map file. A blank value makes mapFileFor fall back
     * to the app name.
     */
    private String fileKey;
    /**
     * Holds one balloon item, set by setTapHandler and emptied by clearOverlays.
     */
    SingleItemOverlay tapOverlay;
    private View balloonView;
    protected ItemListOverlay pathOverlay;
    /**
     * Marker placed in pathOverlay by setAccomodation.
     */
    private PointItem accommodationItem;
    /**
     * showPath, showStreetViewPath and loadSearchResults each clear PolySteppedDrawer.overlayItems before
     * adding to it. Only the lines from the latest of those calls remain. c() sets this to null.
     */
    org.mapsforge.android.maps.overlay.ListOverlay PolySteppedDrawer;
    /**
     * At most one load is pending, because loadSubjects cancels the previous task before
     * starting a new one.
     */
    AsyncTask<Void, Void, Boolean> loadTask;
    /**
     * Host callbacks. In this file isTappable sends onBalloonRequested, onSelect of PointItem and
     * the balloon items sends onItemTap, and MarkerItem.onSelect sends onItemLongPress.
     */
    public interface MapListener  {
        void onItemLongPress(AirportPoint airportPoint);

        void onItemTap(AirportPoint airportPoint);

        void onBalloonRequested(final org.mapsforge.android.maps.overlay.OverlayItem item, AirportPoint airportPoint, ItemOverlay2 balloon);
    }

    /**
     * Numbered item whose label is the point's nodeIndex as text. For example, nodeIndex 3 shows
     * "3", and a null item shows an empty label.
     */
    public abstract class MarkerItem extends TextLabelOverlay<AirportPoint> {

        public MarkerItem(AirportPoint number) {
            super(number);
        }

        @Override
        public final float getTextSize() {
            return BaseMapView.this.getContext().getResources().getDimension(R.dimen.view_marker_text_size_number);
        }

        @Override
        public final String getLabel() {
            return item != null ? "" + item.nodeIndex : "";
        }

        /**
         * Asking whether the item is tappable also sends the listener a balloon from
         * createCouponItem. The answer is always true.
         */
        @Override
        public final boolean isTappable() {
            MapListener eventlistener = listener;
            if (eventlistener != null && item != null) {
                eventlistener.onBalloonRequested(this, (AirportPoint) item, createCouponItem(item));
            }
            return true;
        }

        @Override
        public final boolean onSelect() {
            MapListener mapListener = listener;
            if (mapListener != null && item != null) {
                mapListener.onItemLongPress(item);
            }
            return true;
        }
    }

    /**
     * The overlays and caches are created before buildOverlays adds them to the map.
     * createRouteOverlay and createPathOverlay run here, before any subclass constructor body, so
     * overrides must not rely on subclass fields.
     */
    public BaseMapView(Context context, DatabaseAccess database, String name) {
        super(context);
        markerOverlay = new ZoomRangeOverlay<>();
        resultOverlay = new ItemListOverlay<>(-1, 9);
        // Items shown between zoom levels 16 and 18 that ignore taps.
        nonTappableOverlay = new ItemListOverlay(16, 18) {
            @Override
            public final boolean checkItemHit(MotionEvent event, MapView view) {
                return false;
            }

            @Override
            public final boolean onTap(MapView view) {
                return false;
            }
        };
        routeOverlay = createRouteOverlay();
        pathOverlay = createPathOverlay();
        tapOverlay = new SingleItemOverlay<>();
        PolySteppedDrawer = new org.mapsforge.android.maps.overlay.ListOverlay();
        balloonIconCache = new HashMap<String, Drawable>();
        itemIconCache = new HashMap<String, Drawable>();
        prefs = AppSettings.getInstance(getContext());
        setClickable(true);
        setBuiltInZoomControls(true);
        // database is assigned before buildOverlays, and fileKey after it, so buildOverlays must
        // not read fileKey.
        this.database = database;
        buildOverlays();
        fileKey = name;
    }

    /**
     * The order of the adds is the order of the overlay list. The contains checks keep a second
     * call from adding PolySteppedDrawer, routeOverlay or pathOverlay twice. The location,
     * routing, marker, result and label overlays are added with no such check.
     */
    protected void buildOverlays() {
        List<org.mapsforge.android.maps.overlay.Overlay> list = getOverlays();
        list.add(getMyLocationOverlay());
        list.add(getUserPositionRouting());
        org.mapsforge.android.maps.overlay.ListOverlay routeslayer = PolySteppedDrawer;
        if (routeslayer != null && !list.contains(routeslayer)) {
            list.add(PolySteppedDrawer);
        }
        if (!list.contains(routeOverlay)) {
            list.add(routeOverlay);
        }
        if (!list.contains(pathOverlay)) {
            list.add(pathOverlay);
        }
        SingleItemOverlay singleitemoverlay = tapOverlay;
        if (singleitemoverlay != null) {
            // keeps the tap overlay above the item overlays
            list.remove(singleitemoverlay);
            list.add(tapOverlay);
        }
        MapManager mapmanager = MapManager.obtain(getApplicationContext());
        if (mapmanager.showTraffic) {
            list.add(markerOverlay);
        }

        // Results and the label come last of all.
        list.add(resultOverlay);
        list.add(showLabel(null));
    }

    /**
     * Created on first use with the GPS drawable anchored at its center, and with location updates
     * disabled. setEnableMyLocation does not change that state.
     */
    public MyLocationOverlay getMyLocationOverlay() {
        if (this.myLocationOverlay == null) {
            this.myLocationOverlay = new MyLocationOverlay(getContext(), this,
                    org.mapsforge.android.maps.overlay.ItemizedOverlay.boundCenter(getResources().getDrawable(R.drawable.position_gps)));
            myLocationOverlay.disableMyLocation();
        }
        return this.myLocationOverlay;
    }

    /**
     * Created on first use. The inflated layout is turned into a drawable anchored at its bottom
     * center, so the icon's lower edge sits on the user's position.
     */
    public UserRoutingOverlay getUserPositionRouting() {
        if (this.userRoutingOverlay == null) {
            LayoutInflater inflate = (LayoutInflater) getContext().getSystemService("layout_inflater");
            View layout = inflate.inflate(R.layout.user_routing_marker_vector_layout, null);
            CommonUtils.ensureLayoutParams(layout);
            this.userRoutingOverlay = new UserRoutingOverlay(this,
                    org.mapsforge.android.maps.overlay.ItemizedOverlay.boundCenterBottom(GeoUtils.viewToDrawable(layout, getContext())), 8);
        }
        return this.userRoutingOverlay;
    }

    public Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    /**
     * Creates the single label overlay on first use and sets its text. It returns the overlay so
     * callers can place the marker, as updateMarker does.
     */
    public final MarkerOverlay showLabel(String str) {
        if (this.labelOverlay == null) {
            labelOverlay = new LabelOverlay(getContext(), this);
        }
        labelOverlay.setText(str);
        return labelOverlay;
    }

    /**
     * The key is lowercased with the default locale, so confSubjectKey(5) gives "conf_subject_5".
     */
    public static String confSubjectKey(int i) {
        return ("CONF_SUBJECT_" + Integer.toString(i)).toLowerCase(Locale.getDefault());
    }

    /**
     * Does nothing until showMapDef has set bounds. The zoom comes from computeZoomCenter over the
     * bounds, but the center is the box's own center, not the one computed alongside the zoom.
     */
    public final void applyMapTileDef() {
        BoundingBox boundingbox = getMapTileDef();
        if (boundingbox == null) {
            return;
        } else {
            org.mapsforge.geo.GeoPoint geopoint = boundingbox.getCenter();
            double[] arror = GeoUtils.computeZoomCenter(boundingbox.minLatitude, boundingbox.maxLatitude, boundingbox.minLongitude, boundingbox.maxLongitude, false, this);
            getMapViewPosition().setZoomLevel((byte) arror[0]);
            getMapViewPosition().setCenter(geopoint.getLatitude(), geopoint.getLongitude());
            l();
            return;
        }
    }

    public BoundingBox getMapTileDef() {
        return mapTileDef;
    }

    @Override
    public void setEnableMyLocation(boolean flag) {
        myLocationEnabled = flag;
    }

    /**
     * The view draws only on demand; nothing runs while it is paused.
     */
    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        l();
    }

    @Override
    public void destroy() {
        c();
    }

    @Override
    public void moveToCoordinates(double lat, double lng) {
        // Only the center changes; the zoom stays as it is.
        getMapViewPosition().setCenter(lat, lng);
    }

    /**
     * Does nothing for a null location.
     */
    @Override
    public void moveToLocation(Location loc, byte zoom) {
        if (loc == null) {
            return;
        }
        getMapViewPosition().setZoomLevel(zoom);
        getMapViewPosition().setCenter(loc.getLatitude(), loc.getLongitude());
    }

    @Override
    public org.mapsforge.core.model.MapPosition getMapPosition() {
        // A new snapshot of the current center and zoom each time it is called.
        return new org.mapsforge.core.model.MapPosition(getCenterPoint(), getZoomLevel());
    }

    @Override
    public org.mapsforge.geo.GeoPoint getCenterPoint() {
        return getMapViewPosition().getCenter();
    }

    @Override
    public byte getZoomLevel() {
        return getMapViewPosition().getZoomLevel();
    }

    @Override
    public void setZoomLevel(byte zoomLevel) {
        getMapViewPosition().setZoomLevel(zoomLevel);
    }

    /**
     * The two buttons zoom the map in and out by one level.
     */
    public void setZoomButtons(View zoomIn, View zoomOut) {
        zoomIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // No clamping happens here: at zoom 18 this passes 19 to setZoomLevel as it is.
                setZoomLevel((byte) (getZoomLevel() + 1));
            }
        });
        zoomOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setZoomLevel((byte) (getZoomLevel() - 1));
            }
        });
    }

    /**
     * Shows the label marker with the title at the location, drawn as getItemDrawable gives it
     * for type, subtype and tile.
     */
    public void updateMarker(Location location, String title, int type, int subtype, String tile, boolean visible) {
        // getItemDrawable gives null for a type of 0 or less, or after c(), and that null is
        // passed on to setMarker.
        showLabel(title).setMarker(location, getItemDrawable(type, subtype, tile), visible, false);
    }

    public final void loadMapFile() {
        File file = mapFileFor(getContext());
        a(file);
    }

    /**
     * A non-blank fileKey selects its own map file. Otherwise the path is built from the static
     * AppSettings2.appName, read after getInstance has been called; the instance returned is not
     * used.
     */
    protected File mapFileFor(Context context2) {
        if (!TextUtils2.isBlank(fileKey)) {
            StoragePaths storagepaths = StoragePaths.getInstance(context2);
            String str = storagepaths.mapFilePath(fileKey);
            return new File(str);
        } else {
            StoragePaths storagepaths1 = StoragePaths.getInstance(context2);
            AppSettings2.getInstance(context2);
            String str = storagepaths1.mapFilePath(AppSettings2.appName);
            return new File(str);
        }
    }

    /**
     * Either POI may be null, which leaves that marker as it was. The old marker is removed by
     * reference before the new item is built. The new item is appended so it is last in
     * pathOverlay, and one redraw follows both updates.
     */
    public final void setRouteOverlays(Poi poi, Poi poi1) {
        if (poi != null) {
            pathOverlay.getItems().remove(startItem);
            startItem = createItem(new AirportPoint(poi));
            List itemoverlays = pathOverlay.getItems();
            itemoverlays.remove(startItem);
            itemoverlays.add(startItem);
        }
        if (poi1 != null) {
            pathOverlay.getItems().remove(endItem);
            endItem = createItem(new AirportPoint(poi1));
            List itemoverlays1 = pathOverlay.getItems();
            itemoverlays1.remove(endItem);
            itemoverlays1.add(endItem);
        }
        getOverlayController().redraw();
    }

    /**
     * Hook for the item type used for endpoints and accommodation; subclasses may return another
     * PointItem.
     */
    public PointItem createItem(AirportPoint airportpoint) {
        return new PointItem(airportpoint);
    }

    /**
     * Returns false for a null POI, for one outside its bounds, or when a step throws, which is
     * logged. On success routeOverlay holds only this selected item, the tap balloon comes from
     * createBalloonItem, and the map zooms to two below its maximum (16 if the maximum is 18)
     * while it animates to the POI.
     */
    public boolean showSingleItem(Poi poi) {
        if (poi == null) {
            return false;
        }
        if (!poi.isInBounds()) return false;
        try {
            AirportPoint map = new AirportPoint(poi);
            PointItem item = new PointItem(map);
            List list = routeOverlay.getItems();
            list.clear();
            list.add(item);
            routeOverlay.setSelectedItem(item);
            setTapHandler(createBalloonItem(map));
            getMapViewPosition().setZoomLevel((byte) (getZoomLevelMax() - 2));
            getMapViewPosition().animateTo(poi);


            return true;
        } catch (Exception e) {
            ExceptionReporter.logException(e,false);
        }
        return false;
    }

    /**
     * The host's balloon view, shown by the host for a tapped item; a tap that no overlay takes
     * hides it again.
     */
    public final void setNewViewBalon(View view) {
        balloonView = view;
    }

    public final void setTapHandler(ItemOverlay2 overlayitem) {
        if (tapOverlay != null) {
            // After c() tapOverlay is null, and the item is dropped.
            tapOverlay.item = overlayitem;
        }
    }

    /**
     * Each draw reloads the point's tileName from the database by its name. A width field of
     * 900000 uses the no-arrow layout with the app font; every other width uses
     * createPoiBalloonNoArrow.
     */
    protected ItemOverlay2<AirportPoint> createBalloonItem(AirportPoint map) {
        return new ItemOverlay2(map) {

            @Override
            public final Drawable getDrawable2(org.mapsforge.geo.GeoPoint geopoint) {
                AirportPoint map = (AirportPoint) geopoint;
                map.tileName = Poi.pictureFor(map.name, database);
                Drawable layer;
                if (map.width == 900000) {
                    org.mapsforge.android.maps.Projection mapviewprojection = BaseMapView.this.getProjection();
                    Context context = BaseMapView.this.getContext();
                    layer = MarkerBalloonFactory.createPoiBalloon(map, mapviewprojection, context, R.layout.custom_balloon_overlay_osm_no_arrow, Typefaces.getMtripFont(context));
                } else {
                    layer = MarkerBalloonFactory.createPoiBalloonNoArrow(map, BaseMapView.this.getProjection(), BaseMapView.this.getContext());
                }
                return layer;
            }

            // Selecting the balloon reports a tap to the listener and always returns true.
            @Override
            public final boolean onSelect() {
                MapListener mapListener = listener;
                if (mapListener != null && item != null) {
                    mapListener.onItemTap((AirportPoint) item);
                }
                return true;
            }

        };
    }

    public final void refreshOverlays() {
        clearOverlays(true);
    }

    /**
     * Clears selections, the tap item and the label text but keeps every item list. Each field is
     * null-checked because c() nulls them. flag decides whether getOverlayController().redraw() is
     * called.
     */
    public final void clearOverlays(boolean flag) {
        if (resultOverlay != null) {
            resultOverlay.setSelectedItem(null);
        }
        if (pathOverlay != null) {
            pathOverlay.setSelectedItem(null);
        }
        if (routeOverlay != null) {
            routeOverlay.setSelectedItem(null);
        }
        if (tapOverlay != null) {
            tapOverlay.item = null;
        }
        if (labelOverlay != null) {
            labelOverlay.clearText();
        }

        if (flag) {
            getOverlayController().redraw();
        }
    }

    /**
     * Returns false for a null POI or bitmap, or when an exception is logged. pathOverlay is
     * emptied first, which also drops startItem, endItem and the accommodation marker, and then
     * holds only the bitmap item. The map animates to the POI without a zoom change.
     */
    public boolean showItemWithBitmap(Poi poi, Bitmap bitmap) {
        if (poi == null) {
            return false;
        }
        if (bitmap == null) {
            return false;
        }
        try {
            AirportPoint point = new AirportPoint(poi);
            BitmapItem item = new BitmapItem(this, point, bitmap);
            List list = pathOverlay.getItems();
            list.clear();
            list.add(item);
            pathOverlay.setSelectedItem(item);
            setTapHandler(createBitmapItem(point, bitmap));
            getMapViewPosition().animateTo(poi);
            return true;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    /**
     * Balloon that shows the given bitmap. showItemWithBitmap and BitmapItem.isTappable both use
     * it.
     */
    protected final ItemOverlay2<AirportPoint> createBitmapItem(AirportPoint point, final Bitmap bitmap) {
        return new ItemOverlay2(point) {

            @Override
            public final Drawable getDrawable2(org.mapsforge.geo.GeoPoint geopoint) {
                return MarkerBalloonFactory.createPictureBalloon((AirportPoint) geopoint, BaseMapView.this.getProjection(), BaseMapView.this.getContext(), bitmap);
            }

            @Override
            public final boolean onSelect() {
                MapListener mapListener = listener;
                if (mapListener != null && item != null) {
                    mapListener.onItemTap((AirportPoint) item);
                }
                return true;
            }

        };
    }

    /**
     * Subclasses build the item for each search result row in loadSearchResults.
     */
    protected abstract org.mapsforge.android.maps.overlay.OverlayItem createOverlayItem(AirportPoint airportpoint);

    /**
     * Ignored for a null POI or when this view is a BigItineraryMarkerLayer. Otherwise a new item
     * is built, appended last to pathOverlay and followed by a redraw.
     */
    public void setAccomodation(Poi poi) {
        if (poi != null) {
            if (!(this instanceof BigItineraryMarkerLayer)) {
                AirportPoint map = new AirportPoint(poi);
                accommodationItem = createItem(map);
                List itemoverlays = pathOverlay.getItems();
                itemoverlays.remove(accommodationItem);
                itemoverlays.add(accommodationItem);
                getOverlayController().redraw();
            }
        }
    }

    /**
     * f becomes the direction marker's rotation only while my-location is on and the last fix lies
     * inside the visible bounds. Otherwise nothing changes and no redraw happens.
     */
    public void setNorthOrientation(float f) {
        if (myLocationEnabled && myLocationOverlay != null) {
            BoundingBox boundingbox = getMapViewPosition().getBoundingBox();
            Location location = myLocationOverlay.getLocation();
            if (boundingbox.contains(location)) {
                myLocationOverlay.directionMarker.rotation = f;
                getOverlayController().redraw();
            }
        }
    }

    /**
     * The destroyed test comes before the cache lookup because c() nulls the cache. Types 900000
     * and 900002 get typed markers in the app font, with 900002 showing "!" in place of the tile
     * text. Every other positive type gets createBigMarkerDrawable.
     */
    public final Drawable getItemDrawable(int type, int subtype, String tile) {
        if(type <= 0 || destroyed) return null;
        Drawable icon = (Drawable)balloonIconCache.get(tile);
        if(icon == null) {
            icon = type != 900000 && type != 900002 ? MarkerBalloonFactory.createBigMarkerDrawable(subtype, tile, getContext()) : MarkerBalloonFactory.createTypedBigMarkerDrawable(subtype, type != 900002 ? tile : "!", Typefaces.getMtripFont(getContext()), getContext());
            balloonIconCache.put(tile, icon);
        }
        return icon;
    }

    public void setBaloonEvenHandler(MapListener eventlistener) {
        listener = eventlistener;
    }

    /**
     * Does nothing for a null point, or when database or mapTileDef is null. Otherwise it animates
     * to the point and zooms to the tile's maxZoom. It also records the point's groupId as the
     * main city, writes -1 as the stored map mode, latitude and longitude, and clears the stored
     * zoom.
     */
    public final void focusItem(AirportPoint AirportPoint) {
        if (AirportPoint != null) {

            if (database != null && mapTileDef != null) {
                getMapViewPosition().animateTo(AirportPoint);
                getMapViewPosition().setZoomLevel((byte) mapTileDef.maxZoom);
                CityQueries.setMainCity(database, AirportPoint.groupId);
                AppSettings.setMapMode2(-1, (database.context));
                AppSettings.clearMapViewZoom(database.context);
                AppSettings.setLatitude(-1D, 2, (database.context));
                AppSettings.setLongitude(-1D, 2, (database.context));
            }
        }
    }

    /**
     * Replaces every line in PolySteppedDrawer with one polyline and raises routeOverlay's minimum
     * zoom to getDefaultZoomMinLevelOnRouting, 17 here. With flag set and a non-empty list it
     * returns the array from zoomCenterForPoints, read elsewhere as zoom, latitude and longitude.
     * Otherwise, or after a logged exception, it returns null. It neither moves the map nor
     * redraws.
     */
    public final double[] showPath(ArrayList<org.mapsforge.geo.GeoPoint> arrayList, boolean flag) {
        double ad[] = null;
        routeOverlay.minZoom = getDefaultZoomMinLevelOnRouting();
        List<org.mapsforge.android.maps.overlay.OverlayItem> overlays = PolySteppedDrawer.overlayItems;
        overlays.clear();
        overlays.add(new PolylineOverlay(arrayList));
        if (flag && arrayList != null) {
            try {
                if (arrayList.size() > 0) ad = GeoUtils.zoomCenterForPoints(arrayList, this);
            } catch (Exception e) {

                ExceptionReporter.logException(e, false);
            }
        }
        return ad;
    }

    /**
     * Undoes the state that showPath sets. routeOverlay's minimum zoom goes back to the default
     * (-1 here), the routing overlay is reset and the lines are cleared. Items in pathOverlay
     * stay.
     */
    public final void resetView() {
        if (routeOverlay != null) {
            routeOverlay.minZoom = getDefaultZoomMinLevel();
        }
        if (userRoutingOverlay != null) {
            userRoutingOverlay.reset();
        }
        if (PolySteppedDrawer != null) {
            PolySteppedDrawer.clear();
        }
        getOverlayController().redraw();
    }

    public Location getLastLocation() {
        if (myLocationOverlay != null) {
            // Null once c() has dropped the overlay.
            return myLocationOverlay.getLocation();
        } else {
            return null;
        }
    }

    /**
     * Draws the street-view lines without moving the map.
     */
    public void setStreeViewPath(ArrayList<ArrayList<org.mapsforge.geo.GeoPoint>> arraylist) {
        showStreetViewPath(arraylist, false);
    }

    /**
     * One StreetViewOverlay replaces all lines. With zoomToTile set, mapTileDef must be non-null,
     * and the zoom is the larger of the computed zoom and the tile's minZoom: a computed 11 with
     * minZoom 13 gives 13.
     */
    public final void showStreetViewPath(ArrayList<ArrayList<org.mapsforge.geo.GeoPoint>> posStreetList, boolean zoomToTile) {
        List<org.mapsforge.android.maps.overlay.OverlayItem> overlays = PolySteppedDrawer.overlayItems;
        overlays.clear();
        overlays.add(new StreetViewOverlay(posStreetList));
        int zoom;
        if (zoomToTile) {
            double ad[] = GeoUtils.zoomCenterForPointLists(posStreetList, this);
            zoom = (int) Math.max(ad[0], mapTileDef.minZoom);
            // outside the current tile: take the minimum zoom of the tile that holds the path
            if (!mapTileDef.contains(ad[1], ad[2])) {
                BoundingBox boundingbox1 = BoundingBox.findForLocation(new org.mapsforge.geo.GeoPoint(ad[1], ad[2]), SuggestionDao.getInstance(getApplicationContext()));
                // If no bounding box holds the center, the zoom from the current tile is kept.
                if (boundingbox1 != null) zoom = (int) Math.max(ad[0], boundingbox1.minZoom);
            }
            org.mapsforge.android.maps.MapViewPosition modelmapviewposition = getMapViewPosition();
            modelmapviewposition.setZoomLevel((byte) zoom);
            modelmapviewposition.setCenter(new org.mapsforge.geo.GeoPoint(ad[1], ad[2]));
        }
    }

    public final void updateUserPosition(Location location) {
        // Ignored after c() has nulled the routing overlay.
        if (userRoutingOverlay == null) {
            return;
        }
        userRoutingOverlay.setLocation(location);
    }

    /**
     * Shows one cursor of results. Selections are cleared, and the results and the lines are
     * emptied before rebuilding. Rows outside their bounds are skipped entirely. Each kept row
     * becomes a Poi, an item from createOverlayItem and a point for zooming. B is tested in the
     * loops and before zooming, and while it is true no more is added and no zoom happens.
     */
    public final void loadSearchResults(int subjectId, boolean zoomToResults, int areaId, Cursor itemCursor)
    {
        if (resultOverlay == null) {
            return;
        }
        clearOverlays(true);
        List itemOverlays;
        itemOverlays = resultOverlay.getItems();
        itemOverlays.clear();

        List<org.mapsforge.android.maps.overlay.OverlayItem> overlays = PolySteppedDrawer.overlayItems;
        overlays.clear();
        StoragePaths storagepaths = StoragePaths.getInstance(getApplicationContext());
        AppSettings2.getInstance(getApplicationContext());
        // The KML path depends on the app name, the area and the subject, so each pair can have
        // its own file.
        String kmlPath = storagepaths.suggestedKmlPath(AppSettings2.appName, areaId, subjectId);
        boolean hasKml = (new File(kmlPath)).exists();
        ArrayList<org.mapsforge.geo.GeoPoint> pointsForZoom = new ArrayList<org.mapsforge.geo.GeoPoint>();
        if(itemCursor != null) {
            // Rewinding to -1 makes moveToNext start at the first row even if the cursor was read
            // before.
            itemCursor.moveToPosition(-1);
        }

        while(itemCursor != null && resultOverlay != null && itemCursor.moveToNext() && !B) {
            int idmtrip = itemCursor.getInt(itemCursor.getColumnIndex("_id"));
            float rate = itemCursor.getFloat(itemCursor.getColumnIndex("ZA_ZRATING"));
            String zname = itemCursor.getString(itemCursor.getColumnIndex("ZA_ZNAME"));
            String zpicture = null;
            // The picture column is optional: getColumnIndex gives -1 when it is missing, and the
            // picture then stays null.
            int imageidx = itemCursor.getColumnIndex("ZA_ZPICTURE");

            if(imageidx >= 0) {
                zpicture = itemCursor.getString(imageidx);
            }

            Poi poi = new Poi(idmtrip);
            poi.setLatitude(itemCursor.getDouble(itemCursor.getColumnIndex("ZA_ZLATITUDE")));
            poi.setLongitude(itemCursor.getDouble(itemCursor.getColumnIndex("ZA_ZLONGITUDE")));

            if(poi.isInBounds()) {
                poi.mtripId = itemCursor.getInt(itemCursor.getColumnIndex("ZA_ZIDMTRIP"));

                poi.name = zname;
                poi.rating = rate;
                poi.picture = zpicture;
                poi.categoryName = itemCursor.getString(itemCursor.getColumnIndex("ZCATEGORY_ZNAME"));
                poi.orderInPeriod = itemCursor.getInt(itemCursor.getColumnIndex("ZVISIT_ZORDERINPERIOD"));
                // Positions start at 0, so the first row gets lastIndex 1.
                poi.lastIndex = itemCursor.getPosition() + 1;
                poi.subjectId = DatabaseAccess.getIntColumn(itemCursor, "ZSUBJECT_ZIDMTRIP");
                poi.sortPosition = itemCursor.getInt(itemCursor.getColumnIndex("ZVISIT_ZPERIODTYPE"));
                // 0 is the fallback value passed to parseColorOr for the main color.
                poi.mainColor = CommonUtils.parseColorOr(itemCursor.getString(itemCursor.getColumnIndex("ZA_MAINCOLOR")), 0);
                poi.symbol = itemCursor.getString(itemCursor.getColumnIndex("ZSYMBOL"));
                poi.yelpFlag = itemCursor.getString(itemCursor.getColumnIndex("ZA_HAS_YELP"));
                poi.cityArea = itemCursor.getString(itemCursor.getColumnIndex("ZCITYAREA_ZNAME"));
                poi.creatorId = itemCursor.getInt(itemCursor.getColumnIndex("ZVISIT_ZCREATORID"));
                AirportPoint point = new AirportPoint(poi);
                // The Poi itself is added as a zoom point, so results and KML points together
                // decide the final view.
                pointsForZoom.add(poi);

                itemOverlays.add(createOverlayItem(point));
            }
        }

        // A KML file holds the paths to draw; without one the results are joined by a line.
        if(hasKml) {
            // try-with-resources closes the stream on both the normal and the error path.
            try (FileInputStream kmlStream = new FileInputStream(new File(kmlPath))) {
                for (KmlPlacemark placemark : KmlDocument.parse(kmlStream).placemarks) {
                    if (B) {
                        break;
                    }
                    ArrayList<org.mapsforge.geo.GeoPoint> list = new ArrayList<org.mapsforge.geo.GeoPoint>();
                    String str = placemark.coordinates;

                    if(!TextUtils2.isBlank(str)) {

                        // Points are separated by spaces. A placemark with only one coordinate
                        // gives no points, but an empty polyline is still added for it.
                        String spl[] = str.split(" ");

                        if(spl.length > 1) {
                            for (String coordinate : spl) {
                                if (B) {
                                    break;
                                }
                                // coordinates are written as "longitude,latitude"
                                String latLong[] = coordinate.split(",");

                                if(latLong.length > 1) {
                                    // For example "2.35,48.85" gives latitude 48.85 and longitude
                                    // 2.35, and any third value is ignored.
                                    org.mapsforge.geo.GeoPoint geopoint = new org.mapsforge.geo.GeoPoint(Double.valueOf(latLong[1]).doubleValue(), Double.valueOf(latLong[0]).doubleValue());
                                    list.add(geopoint);
                                    pointsForZoom.add(geopoint);
                                }
                            }
                        }

                        overlays.add(new PolylineOverlay(list));
                    }
                }
            } catch(FileNotFoundException filenotfoundexception) {
                ExceptionReporter.logException(filenotfoundexception, false);
            } catch(IOException ioexception) {
                ExceptionReporter.logException(ioexception, false);
            }
        } else {
            // Without a file the results are joined in cursor order.
            overlays.add(new PolylineOverlay(pointsForZoom));
        }

        if (B) return;
        if (zoomToResults) {
            zoomToPoints(pointsForZoom);
        }
    }

    /**
     * A null or empty list only calls l(). Otherwise the zoom and center come from the array
     * returned by zoomCenterForPoints. Exceptions are logged, not thrown.
     */
    public final void zoomToPoints(ArrayList<org.mapsforge.geo.GeoPoint> points) {
        try {
            if (points == null || points.size() <= 0) {
                l();
                return;
            }
            double [] odouble = GeoUtils.zoomCenterForPoints(points,this);
            int i = (int)odouble[0];
            double d1 = odouble[1];
            double d2 = odouble[2];
            getMapViewPosition().setZoomLevel((byte)i);
            getMapViewPosition().setCenter(new org.mapsforge.geo.GeoPoint(d1,d2));


        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Hook for the overlay holding endpoints, accommodation and bitmap items.
     */
    protected  ItemListOverlay createPathOverlay() {
        return new ItemListOverlay<>(-1, 12);
    }


    /**
     * Uses getDefaultZoomMinLevel for the minimum zoom. It runs from the constructor, so an
     * override of either method runs before subclass fields are set.
     */
    protected ItemListOverlay createRouteOverlay() {


        return new ItemListOverlay<>(getDefaultZoomMinLevel(), 15);
    }


    @Override
    public synchronized void onSizeChanged(int i, int j, int k, int l) {


        super.onSizeChanged(i,j,k,l);

        // A resize reloads city areas and items once bounds exist.
        if(mapTileDef != null) reloadItems(false);
    }

    /**
     * Taps go first to results, then the label, then the tap balloon. The first overlay whose
     * checkItemHit(event, view) returns true handles the event and the rest are skipped. If none takes it and
     * super returns false, selections and the balloon are cleared.
     */
    @Override
    public final boolean a(MotionEvent motionevent, org.mapsforge.android.maps.overlay.Overlay overlay) {
        if (resultOverlay != null && resultOverlay.checkItemHit(motionevent, this)) {
            a(resultOverlay, userRoutingOverlay);
            return resultOverlay.onTap(this);
        }

        if(labelOverlay != null && labelOverlay.checkItemHit(motionevent, this)) {
            a(labelOverlay, userRoutingOverlay);
            return labelOverlay.onTap(this);
        }

        if(tapOverlay != null && tapOverlay.checkItemHit(motionevent, this)) {
            a(tapOverlay, userRoutingOverlay);
            return tapOverlay.onTap(this);
        }
        boolean flag = super.a(motionevent, userRoutingOverlay);

        if(!flag) {
        clearOverlays(true);
        ViewUtils.hideWithSlideDown(balloonView);
        }
        return flag;
    }

    /**
     * Stores the bounds even when they are null, which turns off loadSubjects and focusItem. With
     * traffic off, or for guide bounds, it passes the bounds as min longitude, min latitude, max
     * longitude and max latitude and sets the zoom floor. With traffic on it also sets the zoom
     * ranges of routeOverlay and markerOverlay.
     */
    @Override
    public void showMapDef(BoundingBox boundingbox, boolean flag, boolean flag1) {

        mapTileDef = boundingbox;
        if(boundingbox != null) {
            org.mapsforge.geo.GeoPoint geopoint = boundingbox.getCenter();

            if(boundingbox.guide || !MapManager.obtain(getApplicationContext()).showTraffic) {


                a(boundingbox.minLongitude, boundingbox.minLatitude, boundingbox.maxLongitude, boundingbox.maxLatitude);

                org.mapsforge.android.maps.MapZoomControls zoomControls = getMapZoomControls();
                MapManager mapManager = MapManager.obtain(getApplicationContext());
                if(!mapManager.showTraffic) {
                    zoomControls.setZoomLevelMin((byte) boundingbox.minZoom);
                } else{
                    // This branch runs with traffic on only for guide bounds, and the floor is
                    // then 6 whatever the box says.
                    zoomControls.setZoomLevelMin((byte) 6);
                }
            }

            MapManager mapmanager = MapManager.obtain(getApplicationContext());
            if(mapmanager.showTraffic) {

                if (boundingbox.guide) {
                    // For example, a guide box with maxZoom 17 shows routeOverlay from 16.
                    routeOverlay.minZoom = boundingbox.maxZoom - 1;
                    markerOverlay.setZoomRange(boundingbox.minZoom, boundingbox.maxZoom);
                } else {
                    BoundingBox defaultbound = BoundingBox.getDefaultBox(database);
                    // For example, a default maxZoom of 15 and a box maxZoom of 17 give 15.
                    routeOverlay.minZoom = Math.min(defaultbound.maxZoom, boundingbox.maxZoom);
                    markerOverlay.setZoomRange(defaultbound.minZoom, defaultbound.maxZoom);
                }
            }

            // flag zooms and centers on the box only in traffic mode.
            if (flag && MapManager.obtain(getApplicationContext()).showTraffic) {
                double odouble1[] = GeoUtils.computeZoomCenter(boundingbox.minLatitude, boundingbox.maxLatitude, boundingbox.minLongitude, boundingbox.maxLongitude, false, this);
                getMapViewPosition().setZoomLevel((byte) odouble1[0]);
                getMapViewPosition().setCenter(geopoint.getLatitude(), geopoint.getLongitude());
            }

            if (flag1) {
                l();
            }
        }
    }

    @Override
    public final void setCurrentLocation(Location location, boolean flag) {
        MyLocationOverlay locationoverlay;
        locationoverlay = myLocationOverlay;
        if (locationoverlay == null) {
            return;
        }
        locationoverlay.hasFix = location != null;
        if(location == null) return;
        // Records whether the previous fix was on screen before it is replaced.
        boolean istoobig = locationoverlay.mapView.getMapViewPosition().getBoundingBox().contains(locationoverlay.lastLocation);

        synchronized(locationoverlay) {

            // An unchanged location returns early, which also skips the redraw.
            if(GeoUtils.isSameLocation(locationoverlay.lastLocation, location)) return;

            locationoverlay.lastLocation = location;
            org.mapsforge.geo.GeoPoint geopoint = new org.mapsforge.geo.GeoPoint(location.getLatitude(), location.getLongitude());
            locationoverlay.positionMarker.setPosition(geopoint);
            locationoverlay.accuracyCircle.setPosition(geopoint);
            locationoverlay.accuracyCircle.setRadius(location.getAccuracy());
            locationoverlay.directionMarker.setPosition(geopoint);
            // Centering happens on one fix only; the flag is cleared before the map moves.
            if (locationoverlay.centerOnNextFix) {
                locationoverlay.centerOnNextFix = false;
                locationoverlay.mapView.getMapViewPosition().setCenter(geopoint);
            }
        }


        // redraw only when the old or the new position is on screen
        if(istoobig || locationoverlay.mapView.getMapViewPosition().getBoundingBox().contains(location))
            locationoverlay.mapView.getOverlayController().redraw();
    }

    /**
     * destroyed is set before super.c(), so l() and the drawable getters stop first. Caches are
     * cleared and dropped, overlays are emptied with clearItems(), and fields are nulled. markerOverlay is
     * only emptied.
     */
    @Override
    public void c() {
        getClass().getName();
        destroyed = true;
        super.c();
        prefs = null;
        if (itemIconCache != null) {
            itemIconCache.clear();
        }
        itemIconCache = null;
        if (balloonIconCache != null) {
            balloonIconCache.clear();
        }
        balloonIconCache = null;
        if(PolySteppedDrawer != null) PolySteppedDrawer.clear();
        PolySteppedDrawer = null;
        if (routeOverlay != null) {
            routeOverlay.clearItems();
        }
        routeOverlay = null;
        if (pathOverlay != null) {
            pathOverlay.clearItems();
        }
        pathOverlay = null;

        if (markerOverlay != null) {
            markerOverlay.clearItems();
        }
        if(resultOverlay != null) {
            resultOverlay.clearItems();
        }
        listener = null;

        if(tapOverlay != null) {
            if(tapOverlay.item != null) {
                tapOverlay.item.clearItem();
            }
            tapOverlay.item = null;
        }
        tapOverlay = null;
        myLocationOverlay = null;
        userRoutingOverlay = null;
        startItem = null;
        endItem = null;
        accommodationItem = null;
        mapTileDef = null;
        resultOverlay = null;
        labelOverlay = null;
        fileKey = null;
    }

    @Override
    public final void l() {
        if(!destroyed) {
            super.l();
        }
    }

    @Override
    public final void m() {
        reloadItems(true);
    }

    /**
     * City areas load first, then favourites or subjects, chosen by the SHOW_FAVORITE preference
     * (default false).
     */
    private void reloadItems(boolean flag) {
        loadCityAreas();
        boolean flag1 = prefs.getBoolean("SHOW_FAVORITE", false);
        refreshItems(flag1, flag);
    }

    /**
     * Works only in traffic mode and only while markerOverlay is empty, so the query runs again
     * only after the overlay has been emptied. Each bounding-box row becomes a CityAreaItem at its
     * center. A model type of "city_area" in any case sets isConnected, and the model id becomes
     * groupId, which a tap passes to focusItem. Errors are logged, and rows read before an error
     * stay.
     */
    public void loadCityAreas()
    {
        if(!MapManager.obtain(getApplicationContext()).showTraffic) return;
        List circles = markerOverlay.getItems();


        if(circles.isEmpty()) {
            try {
                try (Cursor cursor = MapDao.queryBoundingBoxes(database)) {
                    while (cursor != null && cursor.moveToNext()) {
                        AirportPoint point = new AirportPoint(cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE")),
                                cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE")));

                        String modeltype = cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE"));
                        point.isConnected="city_area".equalsIgnoreCase(modeltype);
                        int modelid = cursor.getInt(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELID"));
                        point.groupId = modelid;
                        point.tileName = cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_TILE"));
                        circles.add(new CityAreaItem(this, point));
                    }
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }
    }


    /**
     * With flag true, routeOverlay is refilled at once with favourite POIs and redrawn. Otherwise
     * loadSubjects fills it in the background.
     */
    public void refreshItems(boolean flag, boolean flag1) {
        if (flag) {
            List list = routeOverlay.getItems();
            list.clear();
            MapDao.addFavoritePois(list, this, database);
            getOverlayController().redraw();
        } else {
            loadSubjects();
        }
    }

    /**
     * Does nothing before showMapDef has set bounds. The previous task is cancelled before the new
     * one starts.
     */
    protected synchronized void loadSubjects() {
        if (mapTileDef == null) {
            return;
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected final void onPreExecute() {
            }

            @Override
            protected final Boolean doInBackground(Void... aobj) {
                return queryInBackground();
            }

            @Override
            protected final void onPostExecute(Boolean obj) {
                // Only a successful, uncancelled query with B false changes pathOverlay. The start
                // and end markers are removed and re-added so they sit last.
                if (obj.booleanValue() && !isCancelled() && !BaseMapView.this.B) {
                    List list = pathOverlay.getItems();
                    if (startItem != null) {
                        list.remove(startItem);
                        list.add(startItem);
                    }
                    if (endItem != null) {
                        list.remove(endItem);
                        list.add(endItem);
                    }

                    getOverlayController().redraw();
                }
            }

            // Runs off the UI thread. A zoom at or below the maximum minus two (16 or less when
            // the maximum is 18) loads POIs in the visible bounds for the subject ids read from
            // the translations. Higher zooms load every POI in the bounds. The synchronized list
            // becomes routeOverlay's items. An error is logged and gives false, and the cursor is
            // closed either way.
            private Boolean queryInBackground() {
                try {
                    final List list = Collections.synchronizedList(new ArrayList<>());
                    Cursor cursor = null;
                    try {
                        org.mapsforge.android.maps.MapViewPosition mapviewposition = getMapViewPosition();
                        // close enough: load only the points of the listed subjects
                        if (mapviewposition.getZoomLevel() <= getZoomLevelMax() - 2) {
                            cursor = Subject.querySubjectTranslations(database);
                            ArrayList<Integer> list1 = new ArrayList<>();
                            // Reading stops as soon as c() has run.
                            while (cursor != null && cursor.moveToNext() && !destroyed) {
                                int subjectid = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                                list1.add(subjectid);
                            }

                            BoundingBox boundingbox = mapviewposition.getBoundingBox();
                            MapDao.addPoisForSubjects(boundingbox, list, BaseMapView.this, list1, database);
                        } else {
                            BoundingBox boundingbox = mapviewposition.getBoundingBox();
                            MapDao.addPoisInBounds(boundingbox, list, BaseMapView.this, database);
                        }
                        routeOverlay.setItems(list);
                        return Boolean.valueOf(true);
                    } catch (Exception e1) {
                        ExceptionReporter.logException(e1, false);

                    } finally {
                        CommonUtils.closeCursor(cursor);
                    }

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return Boolean.valueOf(false);
            }
        };
        loadTask.execute(new Void[0]);
    }

    /**
     * The balloon is chosen per draw. A subtitle of "coupon" in any case uses the coupon layout, a
     * width field of 900000 uses the standard balloon, and anything else uses the default layout.
     * tileName is reloaded from the database by name each time.
     */
    protected ItemOverlay2<AirportPoint> createCouponItem(AirportPoint map)
    {
        return new ItemOverlay2(map) {

            @Override
            public final Drawable getDrawable2(org.mapsforge.geo.GeoPoint geopoint) {
                Drawable layer;
                AirportPoint map = (AirportPoint) geopoint;
                map.tileName = Poi.pictureFor(map.name, database);
                if ("coupon".equalsIgnoreCase(map.subtitle)) {
                    org.mapsforge.android.maps.Projection mapviewprojection = BaseMapView.this.getProjection();
                    Context context = BaseMapView.this.getContext();
                    layer = MarkerBalloonFactory.createPoiBalloon(map, mapviewprojection, context, R.layout.custom_balloon_overlay_osm_coupon, Typefaces.getMtripSubjectsFont(context));
                } else if (map.width == 900000)
                {
                    layer = MarkerBalloonFactory.createStandardPoiBalloon(map, BaseMapView.this.getProjection(), BaseMapView.this.getContext());
                } else {
                    org.mapsforge.android.maps.Projection mapviewprojection = BaseMapView.this.getProjection();
                    Context context = BaseMapView.this.getContext();
                    layer = MarkerBalloonFactory
                            .createPoiBalloon(
                                    map,
                                    mapviewprojection,
                                    context,
                                    R.layout.custom_balloon_overlay_osm,
                                    Typefaces.getMtripSubjectsFont(context));
                }
                return layer;
            }

            @Override
            public final boolean onSelect() {
                MapListener eventlistener = listener;
                if (eventlistener != null && item != null) {
                    eventlistener.onItemTap((AirportPoint) item);
                }
                return true;
            }

        };

    }

    /**
     * Default minimum zoom for routeOverlay, used at construction and by resetView; subclasses may
     * override it.
     */
    public int getDefaultZoomMinLevel() {
        return -1;
    }

    /**
     * Minimum zoom that showPath gives routeOverlay while a route is drawn.
     */
    public int getDefaultZoomMinLevelOnRouting() {
        return 17;
    }

    /**
     * Default POI item. Its type, subtype and icon name come from the point's width, height and
     * phone fields.
     */
    public class PointItem extends ItemOverlay<AirportPoint> {
        public PointItem(AirportPoint map) {
            super(map);
        }

        @Override
        public Drawable getDrawable2(AirportPoint poi) {
            // plain points use the small marker cache, modified or selected ones the big markers
            if (!poi.modified && !poi.isSelected) {
                BaseMapView mapView = BaseMapView.this;
                int type = poi.width;
                int subjectType = poi.height;
                String iconName = poi.phone;
                // A type of 0 or less, or a destroyed view, gives no drawable.
                if (type > 0 && !mapView.destroyed) {
                    Drawable drawable = mapView.itemIconCache.get(iconName);
                    if (drawable == null) {
                        if (type != 900000 && type != 900002) {
                            drawable = MarkerBalloonFactory.createMarkerDrawable(subjectType, iconName, null, mapView.getContext());
                        } else {
                            // Type 900002 shows "!" in place of the icon name, but the cache key
                            // is still the icon name.
                            drawable = MarkerBalloonFactory.createMarkerDrawable(subjectType, type == 900002 ? "!" : iconName,
                                    Typefaces.getMtripFont(mapView.getContext()), mapView.getContext());
                        }
                        mapView.itemIconCache.put(iconName, drawable);
                    }
                    return drawable;
                }
                return null;
            }
            return BaseMapView.this.getItemDrawable(poi.width, poi.height, poi.phone);
        }

        /**
         * Like MarkerItem, asking for tappability sends a coupon balloon request, but here it is
         * skipped after c(). The answer is always true.
         */
        @Override
        public boolean isTappable() {
            MapListener eventlistener = listener;
            if (eventlistener != null && item != null && !destroyed) {
                listener.onBalloonRequested(this, item, createCouponItem(item));
            }
            return true;
        }

        @Override
        public final boolean onSelect() {
            // Selection reports a tap to the listener and always returns true.
            MapListener eventlistener = listener;
            if (eventlistener != null && item != null) {
                listener.onItemTap(item);
            }
            return true;
        }


    }

}
