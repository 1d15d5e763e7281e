package com.velbevik.view.fragment.map.advice;

/**
 * Posted through the map's event queue so the route is recalculated after a map state change.
 */
final class RefreshRunnable2 implements Runnable {
    private final RouteMapFragment owner;
    public RefreshRunnable2(RouteMapFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.startRouteCalculation();
    }

}
