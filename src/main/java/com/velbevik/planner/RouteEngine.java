package com.velbevik.planner;

import com.velbevik.model.RouteDirection;
import com.velbevik.route.Instruction;

import org.mapsforge.geo.GeoPoint;

import java.util.List;

/**
 * Offline street routing over the route files a guide unzips into its route folder (r_db and the
 * street node files). The layout of the routing graph in those files is not known here, so this
 * engine finds no route: calculate leaves no path, distance stays 0 and fillRoute answers 0, the
 * "no route" code RouteCalculator reports.
 */
public class RouteEngine
{
    /**
     * Length in meters of the last route found; 0 when none was found.
     */
    public double distance;
    /**
     * The route folder, ending with "/"; null once released.
     */
    protected String routeDir;

    public RouteEngine(String routeDir)
    {
        this.routeDir = routeDir;
    }

    /**
     * Routes from start to end. Nothing is found, so the previous result is cleared.
     */
    public void calculate(GeoPoint start, GeoPoint end)
    {
        distance = 0;
    }

    /**
     * Appends the last route's points and instructions to the lists.
     *
     * @return 0 when there is no route (always, here), else the number of points added
     */
    public int fillRoute(List<GeoPoint> path, List<Instruction> instructions)
    {
        return 0;
    }

    /**
     * Drops the route folder; the engine finds nothing afterwards.
     */
    public void release()
    {
        routeDir = null;
        distance = 0;
    }

    /**
     * The turn between two bearings in radians as GeoUtils gives them (counter-clockwise): the
     * incoming leg's and the outgoing leg's, both taken the same way round. A change under 20
     * degrees goes on straight, under 60 degrees is a slight turn, more is a turn; a positive
     * (counter-clockwise) change turns left.
     */
    public static RouteDirection resolveTurn(double inBearing, double outBearing)
    {
        double change = Math.toDegrees(outBearing - inBearing) % 360;
        if (change > 180)
        {
            change -= 360;
        }
        else if (change <= -180)
        {
            change += 360;
        }
        if (Math.abs(change) < 20)
        {
            return RouteDirection.CONTINUE;
        }
        if (Math.abs(change) < 60)
        {
            return change > 0 ? RouteDirection.SLIGHT_LEFT : RouteDirection.SLIGHT_RIGHT;
        }
        return change > 0 ? RouteDirection.LEFT : RouteDirection.RIGHT;
    }
}
