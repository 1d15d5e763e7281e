// Stand-in for SKRouteInfo of the SKMaps SDK: a calculated route.
package com.skobbler.ngx.routing;

/**
 * A calculated route: its id, length in metres and time in seconds. The stand-in calculates no
 * routes, so it makes none.
 */
public class SKRouteInfo {
    private final int routeId;
    private final int distance;
    private final int estimatedTime;

    SKRouteInfo(int routeId, int distance, int estimatedTime) {
        this.routeId = routeId;
        this.distance = distance;
        this.estimatedTime = estimatedTime;
    }

    public int getRouteID() {
        return routeId;
    }

    public int getDistance() {
        return distance;
    }

    public int getEstimatedTime() {
        return estimatedTime;
    }
}
