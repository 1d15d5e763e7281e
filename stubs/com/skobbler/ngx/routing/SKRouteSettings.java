// Stand-in for SKRouteSettings of the SKMaps SDK: what route to calculate.
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

/**
 * A route request. The stand-in calculates no routes: it reads only whether start and
 * destination are set.
 */
public class SKRouteSettings {

    public enum SKRouteMode {
        PEDESTRIAN, CAR_FASTEST
    }

    SKCoordinate startCoordinate;
    SKCoordinate destinationCoordinate;

    public void setStartCoordinate(SKCoordinate startCoordinate) {
        this.startCoordinate = startCoordinate;
    }

    public void setDestinationCoordinate(SKCoordinate destinationCoordinate) {
        this.destinationCoordinate = destinationCoordinate;
    }

    public void setRouteMode(SKRouteMode routeMode) {
    }

    public void setRouteExposed(boolean exposed) {
    }

    public void setRequestExtendedPoints(boolean requested) {
    }

    public void setMaximumReturnedRoutes(int count) {
    }
}
