/*
 * Adapts the SK map view holder to MapController, with marker view caches on top. Most methods
 * fetch getMapSurfaceView() and return early, or return null, while it is absent. getZoomLevel,
 * setZoomLevel and fitBoundingBox2 dereference it directly. Small and big marker views are
 * inflated once per sequence number and reused from two maps, and the first small view inflated
 * also fixes markerHeight. destroy clears the map and drops the small-marker and annotation
 * caches, after which getMarkerView returns null. Zoom bounds are fixed constants rather than read
 * from the surface view.
 */
package com.velbevik.map;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteManager;
import com.tahiti.R;

import java.util.HashMap;
import java.util.List;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.core.model.MapPosition;

/**
 * Wrapper around {@link com.skobbler.ngx.map.SKMapSurfaceView} with fake methodes for interaction with the app
 * (SKMapSurfaceView dont have zoom limit and this class set them at this value)
 */

public class SKMapSurfaceViewIMap extends SKMapViewHolder implements MapController {

    /**
     * View for marker (big version)
     */
    private final HashMap<String, View> bigMarkerViews;
    /**
     * View for small marker
     */
    private HashMap<String, View> markerViews = new HashMap<>();
    /**
     * Last box given to showMapDef or setMapDef, stored even while no surface view exists; destroy
     * resets it to null.
     */
    private BoundingBox mapDef;
    /**
     * False from construction; destroy sets it to true.
     */
    private boolean destroyed;
    /**
     * Stays -1 until getMarkerView inflates its first view, then keeps that view's cached height
     * and is never updated again.
     */
    public int markerHeight= -1;
    /**
     * Becomes null after destroy, so later callers must null-check it.
     */
    public SparseArray<View> annotationViews = new SparseArray<>();
    /**
     * -1 means not measured yet; set once from the first city area view put in annotationViews.
     */
    public int cityAreaMarkerSize = -1;

    /**
     * bigMarkerViews is created here and is final, so destroy leaves it in place, unlike
     * markerViews and annotationViews.
     */
    public SKMapSurfaceViewIMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        bigMarkerViews = new HashMap<>();
        destroyed = false;
        this.setAttributionsLayout(this.getContext(), SKMapViewHolder.SKAttributionPosition.BOTTOM_RIGHT);
    }


    /**
     * @return the map settings
     */
    public SKMapSettings getMapSettings() {
        // Returns null until the holder has a surface view.
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView == null) {
            return null;
        }
        return mapSurfaceView.getMapSettings();
    }

    @Override
    public final void pause() {
        onPause();
    }

    @Override
    public byte getZoomLevel() {
        // Narrowing to byte drops any fractional part of the zoom, so 14.7 becomes 14.
        return (byte) getMapSurfaceView().getZoomLevel();
    }

    @Override
    public void setZoomLevel(byte zoomLevel) {
        getMapSurfaceView().setZoom(zoomLevel);
    }

    @Override
    public MapPosition getMapPosition() {
        // Null when there is no surface view, because getCenterPoint then returns null.
        GeoPoint centerPoint = getCenterPoint();
        if (centerPoint == null) {
            return null;
        }
        return new MapPosition(centerPoint, getZoomLevel());
    }

    /**
     * Center map on location with the given zoom
     *
     * @param loc
     * @param zoom
     */
    @Override
    public final void moveToLocation(Location loc, byte zoom) {
        // A null location or a missing surface view leaves the map unchanged.
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView == null || loc == null) {
            return;
        }
        SKCoordinate p = GeoPoint.fromLocation(loc);
        // The region change sets the zoom without animation, and the zero-duration
        // animateToLocation then centers on the point.
        mapSurfaceView.changeMapVisibleRegion(new SKCoordinateRegion(p, zoom), false);
        mapSurfaceView.animateToLocation(p, 0);
    }

    /**
     * Show a map definition
     *
     * @param def
     * @param fitToScreen
     */
    @Override
    public final void showMapDef(BoundingBox def, boolean fitToScreen, boolean animate) {
        // The box is recorded before the view check, so getMapDef reflects it even when nothing is
        // drawn. With a surface view present, def must be non-null because getCenter is called on
        // it.
        mapDef = def;
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView == null) {
            return;
        }
        GeoPoint center = def.getCenter();
        // Zoom comes from the box's maxZoom, not from fitting its extent.
        SKCoordinateRegion region = new SKCoordinateRegion(center, def.maxZoom);
        mapSurfaceView.changeMapVisibleRegion(region, false);
        mapSurfaceView.animateToLocation(center, 0);
    }

    @Override
    public final void setCurrentLocation(Location loc, boolean moveToLocation) {
        if (getMapSurfaceView() == null) {
            return;
        }
        // With no location, the positioner still gets a report, placed at coordinates -1, -1, but
        // the map position is not changed.
        if (loc == null) {
            loc = new Location(LocationManager.PROVIDERS_CHANGED_ACTION);
            loc.setLatitude(-1);
            loc.setLongitude(-1);
            SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(loc));
        } else {
            SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(loc));
            SKCoordinate c = GeoPoint.fromLocation(loc);
            SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
            if (mapSurfaceView != null) {
                // The third argument decides whether the map also moves to the reported position.
                mapSurfaceView.setPositionAsCurrent(c, 0, moveToLocation);
            }
        }
    }

    @Override
    public final void resume() {
        onResume();
    }


    @Override
    public final void destroy() {
        // clearMap runs first so annotations, POIs, overlays and routes are removed while the
        // surface view is still reachable.
        destroyed = true;
        clearMap();
        mapDef = null;
        if (markerViews != null) {
            markerViews.clear();
            markerViews = null;
        }
        if (annotationViews!=null){
            annotationViews.clear();
            annotationViews = null;
        }
    }


    public final void clearMap() {
        getClass().getName();
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView != null) {
            mapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
            mapSurfaceView.clearAllOverlays();
        }
        // These run on the route manager singleton even when no surface view exists.
        SKRouteManager.getInstance().clearAllRoutesFromCache();
        SKRouteManager.getInstance().clearCurrentRoute();
    }


    @Override
    public final void moveToCoordinates(double lat, double lng) {
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView == null) {
            return;
        }
        // Only the center changes; the current zoom is kept.
        mapSurfaceView.animateToLocation(GeoPoint.create(lat, lng), 0);
    }

    @Override
    public GeoPoint getCenterPoint() {
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView == null) {
            return null;
        }
        return new GeoPoint(mapSurfaceView.getMapCenter());
    }

    public final void centerOn(SKCoordinate point) {
        // Uses zoom 18 (getZoomLevelMin() 19 minus 1), and moveToLocation ignores the call if
        // there is no surface view.
        moveToLocation(GeoPoint.toLocation(point), (byte) (getZoomLevelMin() - 1));
    }

    /**
     * Same as centerOn, for a POI or other point; a null point leaves the map as it is.
     */
    public final void centerOnPoi(GeoPoint point) {
        if (point != null) {
            moveToLocation(point.asLocation(), (byte) (getZoomLevelMin() - 1));
        }
    }

    /**
     * Fixed at 19, which is numerically larger than the value from getZoomLevelMax (1).
     */
    public byte getZoomLevelMin() {
        return 19;
    }

    public byte getZoomLevelMax() {
        return 1;
    }

    public BoundingBox getMapDef() {
        return mapDef;
    }

    public void setMapDef(BoundingBox mapDef) {
        this.mapDef = mapDef;
    }

    public void setZoom(int heightForLatitudeSpan) {
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView == null) {
            return;
        }
        // The int is passed straight to the surface view's setZoom.
        mapSurfaceView.setZoom(heightForLatitudeSpan);
    }

    public final void addAnnotation(SKAnnotation annotation) {
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView == null) {
            return;
        }
        // Added with no animation; addAnnotationWithSettings lets the caller pass settings
        // instead.
        mapSurfaceView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
    }

    public final void removeAnnotation(int id) {
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView == null) {
            return;
        }
        // The id identifies which annotation the surface view deletes.
        mapSurfaceView.deleteAnnotation(id);
    }

    public final void postEvent(Runnable runnable) {
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView == null) {
            return;
        }
        // With no surface view the runnable is dropped and never runs.
        mapSurfaceView.queueEvent(runnable);
    }

    /**
     * Cached by sequenceNumber alone, so markerType, level and typeFace only matter on the first
     * call for that number. A later call with another level gets the first view back. With a null
     * typeFace and markerType 900002, the font comes from Typefaces.getMtripFont; other types
     * inflate with a null typeface.
     */
    public final View getBigMarkerView(int markerType, int level, String sequenceNumber, Typeface typeFace) {
        if (bigMarkerViews == null) {
            return null;
        }
        View view = bigMarkerViews.get(sequenceNumber);
        if (view == null) {
            Context context = getContext();
            if (typeFace == null) {
                if (markerType == 900002) {
                    typeFace = Typefaces.getMtripFont(getContext());
                } else {
                    typeFace = null;
                }
            }
            // Inflated from the big marker layout and cached for every later call with this
            // sequence number.
            view = MarkerBalloonFactory.inflateMarkerView(level, sequenceNumber, context, typeFace, R.layout.marker_big_layout);
            bigMarkerViews.put(sequenceNumber, view);
        }
        return view;
    }

    public final View getMarkerView(int markerType, int level, String sequenceNumber) {
        if (markerViews == null) {
            return null;
        }
        // Same caching by sequenceNumber as the big views, but the font is picked only from
        // markerType.
        View view = markerViews.get(sequenceNumber);
        if (view == null) {
            Context context = getContext();
            Typeface typeFace = null;
            if (markerType == 900002) {
                typeFace = Typefaces.getMtripFont(getContext());
            }
            view = MarkerBalloonFactory.inflateMarkerView(level, sequenceNumber, context, typeFace, R.layout.marker_layout);
            // Only the first inflated view sets the height, so later views of a different size do
            // not change markerHeight.
            if (markerHeight == -1) {
                markerHeight = ViewUtils.getCachedMarkerHeight(view);
            }
            markerViews.put(sequenceNumber, view);
        }
        return view;
    }

    public final void addAnnotationWithSettings(SKAnnotation annotation, SKAnimationSettings animationSettings) {
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView == null) {
            return;
        }
        mapSurfaceView.addAnnotation(annotation, animationSettings);
    }

    /**
     * Null, not an empty list, when there is no surface view.
     */
    public List<SKAnnotation> getAllAnnotations() {
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView == null) {
            return null;
        }
        return mapSurfaceView.getAllAnnotations();
    }

    public final void fitBoundingBox2(SKBoundingBox box, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
        // The four paddings are applied per side while fitting the box.
        getMapSurfaceView().fitBoundingBox(box, paddingLeft, paddingRight, paddingTop, paddingBottom);
    }

    /**
     * Has no effect for this map view.
     */
    @Override
    public void setEnableMyLocation(boolean myLocationEnabled) {

    }
}
