package com.velbevik.view.fragment.map.advice;

/**
 * Runnable that passes the fragment it holds to calculateRouteFromStart.
 */
final class RefreshRunnable implements Runnable {
    private final RoutingMapFragment owner;

    public RefreshRunnable(RoutingMapFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        RoutingMapFragment.calculateRouteFromStart(this.owner);
    }
}
