/*
 * Posted through the map's event queue by onMapStateChanged so that a fresh route calculation
 * starts after each map state change.
 */
package com.velbevik.view.fragment.map.advice;

final class RouteCalculationRunnable implements Runnable {
    private final RouteMapFragment owner;
    public RouteCalculationRunnable(RouteMapFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.startRouteCalculation();
    }

}
