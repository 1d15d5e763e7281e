/*
 * Route advice built from a segment, road, heading, street name and position, with fixed defaults
 * for the remaining fields and an attached route direction.
 */
package com.velbevik.poi;

import com.velbevik.model.RouteDirection;
import com.skobbler.ngx.navigation.SKNavigationState;
import com.skobbler.ngx.routing.SKRouteAdvice;

public final class NavigationAdvice extends SKRouteAdvice {

	public RouteDirection details;


	public NavigationAdvice(int segmentId, int roadId, int headingAngle, String streetName, double latitude, double longitude) {
		super(segmentId, 0, roadId, 0, headingAngle, SKNavigationState.SKStreetType.UNDEFINED.getValue(), streetName, null, null, latitude, longitude, null,
				SKRouteAdvice.SKFunctionalClasification.FC1.getValue(), -1, -1);
	}
}
