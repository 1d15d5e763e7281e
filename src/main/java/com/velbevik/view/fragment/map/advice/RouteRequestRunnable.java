/*
 * Runs the blocking route request on the thread that startRouteCalculation creates. The result
 * goes to the fragment's routeListener, and the route mode comes from the session.
 */
package com.velbevik.view.fragment.map.advice;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.route.RouteLoader;

final class RouteRequestRunnable implements Runnable {
    private final RouteMapFragment owner;

    public RouteRequestRunnable(RouteMapFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final RouteLoader calculator = owner.routeCalculator;
        // Null once onDestroy has released the loader, in which case no request is made.
        if (calculator != null) {
            // The end point from registerMapListeners comes before the start place. A missing
            // session mode defaults to 1.
            calculator
                    .calculate(owner.getContext(), owner.registerMapListeners(), owner.getStartPlace(),
                            SuggestionDao.getInstance(owner.getContext()),
                            owner.session.getInt("KEY_ROUTE_MODE", 1), owner.routeListener);
        }
    }

}
