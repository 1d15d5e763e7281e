// Stand-in for SKRouteManager of the SKMaps SDK (routing engine, not rebuilt here).
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;

import java.util.List;

/**
 * Calculates routes and keeps them by id. The stand-in has no routing engine: every request
 * fails, telling the listener why, and no route is ever kept.
 */
public class SKRouteManager {
    private static final SKRouteManager INSTANCE = new SKRouteManager();
    private SKRouteListener routeListener;

    public static SKRouteManager getInstance() {
        return INSTANCE;
    }

    /** Sets the listener told of the next calculations. */
    public synchronized void setRouteListener(SKRouteListener routeListener) {
        this.routeListener = routeListener;
    }

    /**
     * Answers the listener at once: a missing start or destination is named, else no route was
     * found.
     */
    public void calculateRoute(SKRouteSettings settings) {
        SKRouteListener listener;
        synchronized (this) {
            listener = routeListener;
        }
        if (listener == null) {
            return;
        }
        if (settings.startCoordinate == null) {
            listener.onRouteCalculationFailed(SKRouteListener.SKRoutingErrorCode.INVALID_START);
        } else if (settings.destinationCoordinate == null) {
            listener.onRouteCalculationFailed(SKRouteListener.SKRoutingErrorCode.INVALID_DESTINATION);
        } else {
            listener.onRouteCalculationFailed(SKRouteListener.SKRoutingErrorCode.NO_RESULTS_FOUND);
        }
    }

    /** @return the route's points, or null when no route has the id (never one, here) */
    public List<SKCoordinate> getCoordinatesForRouteByUniqueId(int routeId) {
        return null;
    }

    /** @return the route's advices, or null when no route has the id (never one, here) */
    public List<SKRouteAdvice> getAdviceListForRouteByUniqueId(int routeId, SKMaps.SKDistanceUnitType unit) {
        return null;
    }

    /** Drops the kept routes; none is kept here. */
    public void clearAllRoutesFromCache() {
    }

    /** Drops the route being followed; there is none here. */
    public void clearCurrentRoute() {
    }
}
