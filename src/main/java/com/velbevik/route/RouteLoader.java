/*
 * Computes a route between two points, draws it on a map view, and reports turn advice plus total
 * minutes through a callback. For mode 2, calculate runs an offline multi-route engine first, then
 * chains two pedestrian SDK requests: one from the origin to the first offline coordinate, and one
 * from the last offline coordinate to the destination. The innermost listener merges the advice,
 * time and polylines of all three parts. Other modes, an empty offline result or an IOException
 * fall back to calculateSimpleRoute, a single SDK request. Before each SDK request a listener is
 * installed on the shared SKRouteManager, so the second leg is only requested after the first has
 * answered.
 */
package com.velbevik.route;

import android.content.Context;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.NavigationAdvice;
import com.velbevik.planner.MultiRouteEngine;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ExceptionReporter;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKPolyline;
import com.skobbler.ngx.routing.SKRouteAdvice;
import com.skobbler.ngx.routing.SKRouteInfo;
import com.skobbler.ngx.routing.SKRouteJsonAnswer;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;
import com.skobbler.ngx.routing.SKRouteSettings;

import org.mapsforge.geo.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import lombok.SneakyThrows;

public final class RouteLoader {

    /**
     * Set to a fresh random UUID by each calculate call and cleared by cancel and release;
     * volatile so a thread other than the writer sees the new value.
     */
    public volatile String requestId;
    /**
     * May be null, either from the constructor or after release; every drawing step checks it
     * before touching the map.
     */
    SKMapSurfaceView mapView;
    /**
     * Reset to false at the start of calculate and checked only before the synchronous steps
     * there; the SDK listeners never read it, so callbacks still arrive after cancel.
     */
    private boolean cancelled;

    public RouteLoader(final SKMapSurfaceView mapView) {
        this.mapView = mapView;
    }

    /**
     * Mode 2 combines the offline route with pedestrian legs, mode 3 is a fastest car route, and
     * any other value is a single pedestrian route. SneakyThrows lets checked exceptions other
     * than the caught IOException escape without a throws clause.
     */
    @SneakyThrows
    public final void calculate(final Context context, final GeoPoint origin, final GeoPoint destination, final DatabaseAccess database, final int mode, final RouteCallback routeCallback) {
        this.cancelled = false;
        this.requestId = UUID.randomUUID().toString();
        MultiRouteEngine multiRouteEngine = null;
        try {
            // Clears earlier routes, annotations and overlays first so that polylines from a
            // previous request do not stay on the map next to the new ones.
            SKRouteManager.getInstance().clearAllRoutesFromCache();
            SKRouteManager.getInstance().clearCurrentRoute();
            if (this.mapView != null) {
                this.mapView.deleteAllAnnotationsAndCustomPOIs();
                this.mapView.clearAllOverlays();
            }
            if (mode == 2 && !this.cancelled) {
                // Offline route first, then pedestrian legs to its first point and from its last point
                multiRouteEngine = new MultiRouteEngine(String.valueOf(StoragePaths.getInstance(context).routePathFor(database)) + "/");
                // Filled by collectResults and captured by both nested listeners, which read them
                // later when the SDK answers.
                final ArrayList<SKCoordinate> coordinates = new ArrayList<SKCoordinate>();
                final ArrayList<Instruction> instructions = new ArrayList<Instruction>();
                if (!this.cancelled) {
                    multiRouteEngine.compute(origin, destination);
                    multiRouteEngine.collectResults(coordinates, instructions);
                }
                // No offline path was found, so the whole trip becomes one SDK route between the
                // original points.
                if (coordinates.isEmpty()) {
                    coordinates.clear();
                    instructions.clear();
                    this.calculateSimpleRoute(destination, origin, mode, context, routeCallback);
                } else {
                    // First pedestrian leg, from the origin to the first point of the offline
                    // route.
                    this.calculateEstimate(origin, coordinates.get(0), new RouteResultListener() {
                        @Override
                        public final void onRouteError(final SKRouteListener.SKRoutingErrorCode skRoutingErrorCode) {
                            if (routeCallback != null) {
                                routeCallback.onRouteError(skRoutingErrorCode);
                            }
                        }

                        @Override
                        public final void onRouteEstimate(final int estimatedTime, final int routeId) {
                            // Coordinates and advice are fetched from the manager by the route id
                            // that the SDK passed to the listener.
                            final List<SKCoordinate> coordinatesForRouteByUniqueId = SKRouteManager.getInstance().getCoordinatesForRouteByUniqueId(routeId);
                            final ArrayList<SKRouteAdvice> list = new ArrayList<SKRouteAdvice>();
                            // Distances in the advice follow the user's metric setting: kilometers
                            // and meters, or miles and feet.
                            final List<SKRouteAdvice> adviceListForRouteByUniqueId = SKRouteManager.getInstance().getAdviceListForRouteByUniqueId(routeId, AppSettings.isMetricDistance(context) ? SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS : SKMaps.SKDistanceUnitType.DISTANCE_UNIT_MILES_FEET);
                            if (adviceListForRouteByUniqueId != null) {
                                list.addAll(adviceListForRouteByUniqueId);
                            }
                            // Advice order is first-leg SDK advice, then the offline instructions,
                            // then second-leg advice. Each offline instruction gets a random id,
                            // its distance truncated to an int, and the first leg's time in whole
                            // minutes, for example 450 s gives 7.
                            for (final Instruction instruction : instructions) {
                                final NavigationAdvice navigationAdvice = new NavigationAdvice(new Random().nextInt(), (int) instruction.distance, estimatedTime / 60, instruction.buildText(context, database), instruction.location.getLongitude(), instruction.location.getLatitude());
                                navigationAdvice.details = instruction.turnType;
                                list.add(navigationAdvice);
                            }
                            SKPolyline buildPolyline;
                            if (coordinatesForRouteByUniqueId != null && !coordinatesForRouteByUniqueId.isEmpty()) {
                                // Appends the first offline instruction's location so the
                                // first-leg polyline ends where the offline segment starts.
                                coordinatesForRouteByUniqueId.add(instructions.get(0).location);
                                buildPolyline = buildPolyline(coordinatesForRouteByUniqueId);
                            } else {
                                buildPolyline = null;
                            }
                            // The last offline coordinate is the start of the second pedestrian
                            // leg.
                            final SKCoordinate skCoordinate = coordinates.get(coordinates.size() - 1);
                            final SKPolyline skPolyline = buildPolyline;
                            // Starting the second request only inside the first leg's callback
                            // keeps the two requests strictly in sequence on the shared route
                            // manager.
                            RouteLoader.this.calculateEstimate(skCoordinate, destination, new RouteResultListener() {
                                @Override
                                public final void onRouteError(final SKRouteListener.SKRoutingErrorCode skRoutingErrorCode) {
                                    if (routeCallback != null) {
                                        routeCallback.onRouteError(skRoutingErrorCode);
                                    }
                                }

                                @Override
                                public final void onRouteEstimate(final int secondEstimatedTime, final int secondRouteId) {
                                    final List<SKRouteAdvice> adviceListForRouteByUniqueId = SKRouteManager.getInstance().getAdviceListForRouteByUniqueId(secondRouteId, AppSettings.isMetricDistance(context) ? SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS : SKMaps.SKDistanceUnitType.DISTANCE_UNIT_MILES_FEET);
                                    final List<SKCoordinate> coordinatesForRouteByUniqueId = SKRouteManager.getInstance().getCoordinatesForRouteByUniqueId(secondRouteId);
                                    // Clears overlays again, then draws the three segments as
                                    // polylines 10 (first leg), 11 (offline part) and 12 (second
                                    // leg).
                                    if (RouteLoader.this.mapView != null) {
                                        RouteLoader.this.mapView.clearAllOverlays();
                                    }
                                    if (skPolyline != null) {
                                        skPolyline.setIdentifier(10);
                                        if (RouteLoader.this.mapView != null) {
                                            RouteLoader.this.mapView.addPolyline(skPolyline);
                                        }
                                    }
                                    final SKPolyline offlinePolyline = new SKPolyline();
                                    // The offline part is drawn half-transparent gray and thinner
                                    // (8) than the blue SDK legs (10), with duplicate points
                                    // removed by distinct.
                                    offlinePolyline.setColor(new float[]{0.21f, 0.21f, 0.21f, 0.5f});
                                    offlinePolyline.setOutlineColor(new float[]{0.21f, 0.21f, 0.21f, 0.5f});
                                    offlinePolyline.setNodes(TextUtils2.distinct(coordinates));
                                    offlinePolyline.setLineSize(8);
                                    offlinePolyline.setIdentifier(11);
                                    if (RouteLoader.this.mapView != null) {
                                        RouteLoader.this.mapView.addPolyline(offlinePolyline);
                                    }
                                    if (coordinatesForRouteByUniqueId != null && !coordinatesForRouteByUniqueId.isEmpty()) {
                                        final List<SKCoordinate> tailCoordinates = new ArrayList<SKCoordinate>();
                                        // The tail polyline starts at the last offline
                                        // instruction's location, continues along the SDK leg, and
                                        // ends at the destination unless that point is already in
                                        // the list.
                                        tailCoordinates.add(instructions.get(instructions.size() - 1).location);
                                        tailCoordinates.addAll(coordinatesForRouteByUniqueId);
                                        if (destination != null && !tailCoordinates.contains(destination)) {
                                            tailCoordinates.add(destination);
                                        }
                                        final SKPolyline buildPolyline2 = RouteLoader.buildPolyline(tailCoordinates);
                                        if (buildPolyline2 != null) {
                                            buildPolyline2.setIdentifier(12);
                                            if (RouteLoader.this.mapView != null) {
                                                RouteLoader.this.mapView.addPolyline(buildPolyline2);
                                            }
                                        }
                                    }
                                    if (adviceListForRouteByUniqueId != null && !adviceListForRouteByUniqueId.isEmpty()) {
                                        list.addAll(adviceListForRouteByUniqueId);
                                    }
                                    if (routeCallback != null) {
                                        // Each leg is converted to minutes separately before
                                        // adding, so 150 s plus 150 s reports 2 + 2 = 4 minutes,
                                        // not 5.
                                        routeCallback.onRoutesReady(list, estimatedTime / 60 + secondEstimatedTime / 60);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (!this.cancelled) {
                this.calculateSimpleRoute(destination, origin, mode, context, routeCallback);
            }
        } catch (IOException ex) {
            // On an IOException, the trip falls back to a single pedestrian route from origin to
            // destination, unless the request was cancelled.
            ExceptionReporter.logException(ex, false);
            if (!this.cancelled) {
                this.calculateSimpleRoute(destination, origin, mode, context, routeCallback);
            }
        } finally {
            // The engine is only created in mode 2. It is closed on every path out of calculate,
            // including the fallbacks and the IOException case.
            if (multiRouteEngine != null) {
                multiRouteEngine.close();
            }
        }
    }

    /**
     * The destination is the first argument and the start is the second; calculate passes
     * (destination, origin), so the route runs from origin to destination. The request asks for
     * exactly one unexposed route without extended points: car-fastest for mode 3, pedestrian
     * otherwise.
     */
    private void calculateSimpleRoute(final GeoPoint geoPoint, final GeoPoint geoPoint2, final int n, final Context context, final RouteCallback routeCallback) {
        if (geoPoint2 != null && geoPoint != null) {
            final SKRouteSettings skRouteSettings = new SKRouteSettings();
            skRouteSettings.setRouteExposed(false);
            skRouteSettings.setRequestExtendedPoints(false);
            skRouteSettings.setMaximumReturnedRoutes(1);
            skRouteSettings.setStartCoordinate(geoPoint2);
            skRouteSettings.setDestinationCoordinate(geoPoint);
            if (n != 3) {
                skRouteSettings.setRouteMode(SKRouteSettings.SKRouteMode.PEDESTRIAN);
            } else {
                skRouteSettings.setRouteMode(SKRouteSettings.SKRouteMode.CAR_FASTEST);
            }
            SKRouteManager.getInstance().setRouteListener(new SKRouteListener() {
                @Override
                public final void onAllRoutesCompleted() {
                }

                @Override
                public final void onOnlineRouteComputationHanging(final int n) {
                }

                @Override
                public final void onRouteCalculationCompleted(final SKRouteInfo skRouteInfo) {
                    // The SDK estimate is in seconds and is truncated to whole minutes, for
                    // example 359 s gives 5.
                    final int n = skRouteInfo.getEstimatedTime() / 60;
                    final int routeID = skRouteInfo.getRouteID();
                    // The drawn line is the start point, then the SDK route coordinates, then the
                    // destination, which is added only if contains finds it missing.
                    final List<SKCoordinate> list = new ArrayList<SKCoordinate>();
                    if (geoPoint2 != null) {
                        list.add(geoPoint2);
                    }
                    final List<SKCoordinate> coordinatesForRouteByUniqueId = SKRouteManager.getInstance().getCoordinatesForRouteByUniqueId(routeID);
                    if (coordinatesForRouteByUniqueId != null && !coordinatesForRouteByUniqueId.isEmpty()) {
                        list.addAll(coordinatesForRouteByUniqueId);
                    }
                    if (geoPoint != null && !list.contains(geoPoint)) {
                        list.add(geoPoint);
                    }
                    final SKPolyline buildPolyline = RouteLoader.buildPolyline(list);
                    if (buildPolyline != null) {
                        buildPolyline.setIdentifier(15);
                        if (RouteLoader.this.mapView != null) {
                            // Removes the previous item with identifier 15 before adding the new
                            // polyline with the same id.
                            RouteLoader.this.mapView.deleteAnnotation(15);
                            RouteLoader.this.mapView.addPolyline(buildPolyline);
                        }
                    }
                    if (routeCallback != null) {
                        routeCallback.onRoutesReady(SKRouteManager.getInstance().getAdviceListForRouteByUniqueId(routeID, AppSettings.isMetricDistance(context) ? SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS : SKMaps.SKDistanceUnitType.DISTANCE_UNIT_MILES_FEET), n);
                    }
                }

                @Override
                public final void onRouteCalculationFailed(final SKRouteListener.SKRoutingErrorCode skRoutingErrorCode) {
                    if (routeCallback != null) {
                        routeCallback.onRouteError(skRoutingErrorCode);
                    }
                }

                @Override
                public final void onServerLikeRouteCalculationCompleted(final SKRouteJsonAnswer skRouteJsonAnswer) {
                }
            });
            SKRouteManager.getInstance().calculateRoute(skRouteSettings);
        } else if (routeCallback != null) {
            // When both points are null, the start check wins and INVALID_START is reported.
            routeCallback.onRouteError((geoPoint2 == null) ? SKRouteListener.SKRoutingErrorCode.INVALID_START : SKRouteListener.SKRoutingErrorCode.INVALID_DESTINATION);
        }
    }

    /**
     * Requests one pedestrian route between two coordinates and forwards the raw estimated time in
     * seconds and the route id. Callers then read the coordinates and advice from the manager by
     * that id.
     */
    final void calculateEstimate(final SKCoordinate geoPoint, final SKCoordinate coordinate, final RouteResultListener routeResultListener) {
        final SKRouteSettings skRouteSettings = new SKRouteSettings();
        skRouteSettings.setStartCoordinate(geoPoint);
        skRouteSettings.setDestinationCoordinate(coordinate);
        skRouteSettings.setRouteExposed(false);
        skRouteSettings.setRouteMode(SKRouteSettings.SKRouteMode.PEDESTRIAN);
        skRouteSettings.setRequestExtendedPoints(false);
        skRouteSettings.setMaximumReturnedRoutes(1);
        // Replaces any listener set by an earlier request; only completion and failure are
        // forwarded, and the other events are ignored.
        SKRouteManager.getInstance().setRouteListener(new SKRouteListener() {
            @Override
            public final void onAllRoutesCompleted() {
            }

            @Override
            public final void onOnlineRouteComputationHanging(final int n) {
            }

            @Override
            public final void onRouteCalculationCompleted(final SKRouteInfo skRouteInfo) {
                if (routeResultListener != null) {
                    skRouteInfo.getDistance();
                    routeResultListener.onRouteEstimate(skRouteInfo.getEstimatedTime(), skRouteInfo.getRouteID());
                }
            }

            @Override
            public final void onRouteCalculationFailed(final SKRouteListener.SKRoutingErrorCode skRoutingErrorCode) {
                if (routeResultListener != null) {
                    routeResultListener.onRouteError(skRoutingErrorCode);
                }
            }

            @Override
            public final void onServerLikeRouteCalculationCompleted(final SKRouteJsonAnswer skRouteJsonAnswer) {
            }
        });
        SKRouteManager.getInstance().calculateRoute(skRouteSettings);
    }

    /**
     * Returns null only for a null list; an empty list still yields a polyline with no nodes. The
     * result is blue, half-transparent, size 10, with duplicate points removed. Callers set the
     * identifier themselves.
     */
    public static SKPolyline buildPolyline(final List<SKCoordinate> list) {
        if (list == null) {
            return null;
        }
        final SKPolyline skPolyline = new SKPolyline();
        skPolyline.setColor(new float[]{0.163f, 0.418f, 0.743f, 0.5f});
        skPolyline.setOutlineColor(new float[]{0.163f, 0.418f, 0.743f, 0.5f});
        skPolyline.setNodes(TextUtils2.distinct(list));
        skPolyline.setLineSize(10);
        return skPolyline;
    }

    /**
     * Only stops steps of calculate that have not yet run; an SDK request already sent still
     * reaches its listener and the callback.
     */
    public final void cancel() {
        this.cancelled = true;
        this.requestId = null;
    }

    /**
     * Also drops the map view, so any callback that arrives later skips all drawing but still
     * reports to the callback.
     */
    public final void release() {
        this.cancelled = true;
        this.requestId = null;
        this.mapView = null;
    }

    /**
     * onRoutesReady receives the merged advice list and the total estimated time in whole minutes.
     */
    public interface RouteCallback {
        void onRouteError(final SKRouteListener.SKRoutingErrorCode p0);

        void onRoutesReady(final List<SKRouteAdvice> p0, final int p1);
    }

    /**
     * onRouteEstimate receives the estimated time in seconds and the SDK route id of the computed
     * leg.
     */
    interface RouteResultListener {
        void onRouteError(final SKRouteListener.SKRoutingErrorCode p0);

        void onRouteEstimate(final int p0, final int p1);
    }
}
