// Stand-in for SKRouteListener of the SKMaps SDK: told how a route calculation ends.
package com.skobbler.ngx.routing;

/**
 * Told how a route calculation ends.
 */
public interface SKRouteListener {

    /** Why no route was found. */
    enum SKRoutingErrorCode {
        INVALID_START, INVALID_DESTINATION, NO_RESULTS_FOUND
    }

    void onRouteCalculationCompleted(SKRouteInfo routeInfo);

    void onRouteCalculationFailed(SKRoutingErrorCode errorCode);

    void onAllRoutesCompleted();

    void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer answer);

    void onOnlineRouteComputationHanging(int seconds);
}
