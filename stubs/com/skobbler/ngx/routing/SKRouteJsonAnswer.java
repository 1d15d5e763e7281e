// Stand-in for SKRouteJsonAnswer of the SKMaps SDK: a route answer in the routing server's JSON form.
package com.skobbler.ngx.routing;

/**
 * A route answer as the routing server's JSON. The stand-in calculates no routes, so it makes none.
 */
public class SKRouteJsonAnswer {

    private SKRouteJsonAnswer() {
    }
}
