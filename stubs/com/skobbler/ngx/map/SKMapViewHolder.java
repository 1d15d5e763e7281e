// Stand-in for SKMapViewHolder of the SKMaps SDK: the layout that holds a map surface and its callout.
package com.skobbler.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.skobbler.ngx.map.maplistener.SKAnnotationListener;
import com.skobbler.ngx.map.maplistener.SKCompassListener;
import com.skobbler.ngx.map.maplistener.SKCurrentPositionSelectedListener;
import com.skobbler.ngx.map.maplistener.SKMapInternationalisationListener;
import com.skobbler.ngx.map.maplistener.SKMapRegionChangedListener;
import com.skobbler.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.skobbler.ngx.map.maplistener.SKMapTapListener;
import com.skobbler.ngx.map.maplistener.SKObjectSelectedListener;
import com.skobbler.ngx.map.maplistener.SKPanListener;
import com.skobbler.ngx.map.maplistener.SKZoomListener;

/**
 * Holds the map surface and a callout over it, and the listeners of both. The surface is
 * reported created on the first resume after a surface-created listener is set.
 */
public class SKMapViewHolder extends FrameLayout {

    public enum SKAttributionPosition {
        BOTTOM_RIGHT
    }

    private final SKMapSurfaceView mapSurfaceView;
    private final SKCalloutView calloutView;
    private boolean resumed;
    private boolean surfaceReported;

    private SKMapSurfaceCreatedListener surfaceCreatedListener;
    SKAnnotationListener annotationListener;
    SKMapTapListener tapListener;
    SKMapRegionChangedListener regionChangedListener;

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapSurfaceView = new SKMapSurfaceView(context, this);
        addView(mapSurfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        calloutView = new SKCalloutView(context, mapSurfaceView);
        calloutView.setVisibility(GONE);
        addView(calloutView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mapSurfaceView;
    }

    public SKCalloutView getCalloutView() {
        return calloutView;
    }

    /**
     * Places the map data attributions; the stand-in shows no map data, so there are none.
     */
    public void setAttributionsLayout(Context context, SKAttributionPosition position) {
    }

    public void onPause() {
        resumed = false;
    }

    public void onResume() {
        resumed = true;
        reportSurface();
    }

    private void reportSurface() {
        if (!resumed || surfaceReported || surfaceCreatedListener == null) {
            return;
        }
        surfaceReported = true;
        final SKMapSurfaceCreatedListener listener = surfaceCreatedListener;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSurfaceCreated(SKMapViewHolder.this);
            }
        });
    }

    public void setMapSurfaceCreatedListener(SKMapSurfaceCreatedListener listener) {
        surfaceCreatedListener = listener;
        reportSurface();
    }

    public void setMapAnnotationListener(SKAnnotationListener listener) {
        annotationListener = listener;
    }

    public void setMapTapListener(SKMapTapListener listener) {
        tapListener = listener;
    }

    /** The stand-in shows no compass, so this listener is never told anything. */
    public void setCompassListener(SKCompassListener listener) {
    }

    /** The stand-in knows no pan gesture, so this listener is never told anything. */
    public void setPanListener(SKPanListener listener) {
    }

    /** The stand-in knows no zoom gesture, so this listener is never told anything. */
    public void setZoomListener(SKZoomListener listener) {
    }

    public void setMapRegionChangedListener(SKMapRegionChangedListener listener) {
        regionChangedListener = listener;
    }

    /** The stand-in draws no position marker, so this listener is never told anything. */
    public void setCurrentPositionSelectedListener(SKCurrentPositionSelectedListener listener) {
    }

    /** The stand-in draws no map objects, so this listener is never told anything. */
    public void setObjectSelectedListener(SKObjectSelectedListener listener) {
    }

    /** The stand-in draws no labels, so this listener is never told anything. */
    public void setInternationalisationListener(SKMapInternationalisationListener listener) {
    }
}
