// Stand-in for SKMapSettings of the SKMaps SDK: how a map view draws and reacts.
package com.skobbler.ngx.map;

/**
 * Settings of a map view. The stand-in draws no map and knows no gestures but taps: of these
 * settings only the zoom limits take effect.
 */
public class SKMapSettings {
    float zoomMin = 0;
    float zoomMax = 20;

    /** Keeps the map's zoom level between the two. */
    public void setZoomLimits(float zoomMin, float zoomMax) {
        this.zoomMin = zoomMin;
        this.zoomMax = zoomMax;
    }

    public void setMapStyle(SKMapViewStyle style) {
    }

    public void setFollowPositions(boolean follow) {
    }

    public void setMapRotationEnabled(boolean enabled) {
    }

    public void setMapZoomingEnabled(boolean enabled) {
    }

    public void setMapPanningEnabled(boolean enabled) {
    }

    public void setZoomWithAnchorEnabled(boolean enabled) {
    }

    public void setInertiaRotatingEnabled(boolean enabled) {
    }

    public void setInertiaZoomingEnabled(boolean enabled) {
    }

    public void setInertiaPanningEnabled(boolean enabled) {
    }

    public void setCompassShown(boolean shown) {
    }

    public void setMapInternationalizationSettings(SKMapInternationalizationSettings settings) {
    }

    public void setShowBicycleLanes(boolean shown) {
    }

    public void setCurrentPositionShown(boolean shown) {
    }

    public void setImportantPoisShown(boolean shown) {
    }

    public void setHouseNumbersShown(boolean shown) {
    }

    public void setMinimumZoomForTapping(float zoomLevel) {
    }
}
