// Stand-in for SKRouteAdvice of the SKMaps SDK: one instruction along a route.
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

/**
 * An instruction along a route: where it applies, how far away that is and the street it names.
 * Constructor values that the stand-in does not keep are named by position only.
 */
public class SKRouteAdvice {

    public enum SKFunctionalClasification {
        FC1(1);

        private final int value;

        SKFunctionalClasification(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final int distanceToAdvice;
    private final String streetName;
    private final SKCoordinate advicePosition;

    public SKRouteAdvice(int adviceId, int value2, int distanceToAdvice, int value4, int timeToAdvice,
            int streetType, String streetName, String text8, String text9, double longitude, double latitude,
            String text12, int functionalClass, int value14, int value15) {
        this.distanceToAdvice = distanceToAdvice;
        this.streetName = streetName;
        this.advicePosition = new SKCoordinate(latitude, longitude);
    }

    /** @return the distance to where the advice applies, in metres */
    public int getDistanceToAdvice() {
        return distanceToAdvice;
    }

    public String getStreetName() {
        return streetName;
    }

    /** @return where the advice applies */
    public SKCoordinate getAdvicePosition() {
        return advicePosition;
    }
}
