/*
 * Builds SKMaps polylines for route overlays and applies two fixed setting presets to a
 * SKMapSurfaceViewIMap. Both presets turn off rotation and position following, turn on zoom, pan
 * and inertia, and hide the compass and heading indicator. They also share the same label
 * settings. They differ in map style, connectivity mode, zoom limits and extra display options,
 * and each returns early on a null map.
 */
package com.velbevik.tools;

import android.content.res.Resources;

import com.velbevik.map.SKMapSurfaceViewIMap;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKMapInternationalizationSettings;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapViewStyle;
import com.skobbler.ngx.map.SKPolyline;

import java.util.List;

public final class MapSettingsHelper {

    public static SKPolyline createRoutePolyline(List<SKCoordinate> route) {
        SKPolyline routeOverlay = new SKPolyline();
        // One color array serves as both the fill color and the outline color.
        final float[] color = new float[]{1.0F, 0.0F, 0.0F, 0.5F};
        routeOverlay.setColor(color);
        routeOverlay.setOutlineColor(color);
        // Route coordinates pass through TextUtils2.distinct before being set as nodes, unlike
        // createOutlinedPolyline, which uses its list as given.
        routeOverlay.setNodes(TextUtils2.distinct(route));
        routeOverlay.setLineSize(10);
        return routeOverlay;
    }

    public static SKPolyline createOutlinedPolyline(int polylineId, List<SKCoordinate> rootNode, Resources resources) {
        final SKPolyline polyline = new SKPolyline();
        polyline.setIdentifier(polylineId);
        // Line size is 0 with a 2-unit outline, so the dotted outline settings below set the
        // appearance.
        polyline.setLineSize(0);
        // Sizes are given in device-independent units and converted with toPixels against the
        // display metrics. This keeps the 20 solid to 10 skipped ratio on every screen density.
        polyline.setOutlineSize((int) CommonUtils.toPixels(2, resources.getDisplayMetrics()));
        int dottedPixelsSolid = (int) CommonUtils.toPixels(20, resources.getDisplayMetrics());
        polyline.setOutlineDottedPixelsSkip((int) CommonUtils.toPixels(10, resources.getDisplayMetrics()));
        polyline.setOutlineDottedPixelsSolid(dottedPixelsSolid);
        float[] orange = new float[]{0.27450982F, 0.27450982F, 0.27450982F, 0.5F};
        polyline.setColor(orange);
        polyline.setOutlineColor(orange);
        polyline.setNodes(rootNode);
        return polyline;
    }

    public static void applyDayStyle(SKMapSurfaceViewIMap map, boolean showBuildings) {
        if (map == null) {
            return;
        }

        SKMapSettings mapSettings = map.getMapSettings();
        String mapsDir = GeoUtils.getMapsDirectory(map.getContext());
        // The style is loaded from the daystyle folder under the maps directory from GeoUtils, so
        // that folder must hold daystyle.json.
        mapSettings.setMapStyle(new SKMapViewStyle(mapsDir + "daystyle/", "daystyle.json"));
        mapSettings.setFollowPositions(false);
        mapSettings.setMapRotationEnabled(false);
        mapSettings.setMapZoomingEnabled(true);
        mapSettings.setMapPanningEnabled(true);
        mapSettings.setZoomWithAnchorEnabled(true);
        map.getMapSurfaceView().showHeadingIndicator(false);
        mapSettings.setInertiaRotatingEnabled(false);
        mapSettings.setInertiaZoomingEnabled(true);
        mapSettings.setInertiaPanningEnabled(true);
        mapSettings.setCompassShown(false);
        applyInternationalization(map);
        // Connectivity mode is 1 when showBuildings is true and 2 otherwise;
        // applyNavigationSettings always uses 2.
        SKMaps.getInstance().setConnectivityMode(!showBuildings ? (byte) 2 : (byte) 1);
        // Zoom is limited to 3 through 19 here, against 3 through 10 in the navigation preset.
        mapSettings.setZoomLimits(3.0F, 19.0F);
    }

    /**
     * Shared by both presets. Both label lines are shown, local names first and international
     * names second, with the local language primary, English as fallback and no transliteration
     * backup.
     */
    private static void applyInternationalization(SKMapSurfaceViewIMap map) {
        SKMapInternationalizationSettings skMapInternationalizationSettings = new SKMapInternationalizationSettings();
        skMapInternationalizationSettings.setFirstLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_LOCAL);
        skMapInternationalizationSettings.setSecondLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_INTL);
        skMapInternationalizationSettings.setPrimaryLanguage(SKMaps.SKLanguage.LANGUAGE_LOCAL);
        skMapInternationalizationSettings.setFallbackLanguage(SKMaps.SKLanguage.LANGUAGE_EN);
        skMapInternationalizationSettings.setShowBothLabels(true);
        skMapInternationalizationSettings.setBackupTranslit(false);
        map.getMapSettings().setMapInternationalizationSettings(skMapInternationalizationSettings);
    }

    public static void applyNavigationSettings(SKMapSurfaceViewIMap map) {
        if (map == null) {
            return;
        }
        // Unlike applyDayStyle, this preset sets no map style, so the current style stays. It also
        // hides bicycle lanes, important POIs and house numbers, and shows the current position.
        SKMapSettings mapSettings = map.getMapSettings();
        mapSettings.setFollowPositions(false);
        mapSettings.setMapRotationEnabled(false);
        mapSettings.setMapZoomingEnabled(true);
        mapSettings.setMapPanningEnabled(true);
        mapSettings.setZoomWithAnchorEnabled(true);
        map.getMapSurfaceView().showHeadingIndicator(false);
        mapSettings.setInertiaRotatingEnabled(false);
        mapSettings.setInertiaZoomingEnabled(true);
        mapSettings.setInertiaPanningEnabled(true);
        mapSettings.setCompassShown(false);
        applyInternationalization(map);
        SKMaps.getInstance().setConnectivityMode((byte) 2);
        mapSettings.setZoomLimits(3.0F, 10.0F);
        mapSettings.setShowBicycleLanes(false);
        mapSettings.setCurrentPositionShown(true);
        mapSettings.setImportantPoisShown(false);
        mapSettings.setHouseNumbersShown(false);
        mapSettings.setMinimumZoomForTapping(1.0F);
    }

}
