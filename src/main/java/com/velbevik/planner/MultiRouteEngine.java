package com.velbevik.planner;

import com.skobbler.ngx.SKCoordinate;
import com.velbevik.route.Instruction;

import org.mapsforge.geo.GeoPoint;

import java.io.IOException;
import java.util.List;

/**
 * Offline routing with public transport: a walk to an entry station, the transit legs, and a walk
 * from the exit station. The metro and station graph in the route folder has a layout not known
 * here, so like {@link RouteEngine} it finds no route and no station: the lists stay empty,
 * transitTime and distance stay 0 and both stations stay null.
 */
public class MultiRouteEngine extends RouteEngine
{
    /**
     * Minutes spent in transit on the last transit route; 0 when none was found.
     */
    public double transitTime;
    /**
     * The station where the last transit route starts; null when none was found.
     */
    public GeoPoint entryStation;
    /**
     * The station where the last transit route ends; null when none was found.
     */
    public GeoPoint exitStation;

    public MultiRouteEngine(String routeDir)
    {
        super(routeDir);
    }

    /**
     * Looks for a transit route from start to end and its entry and exit stations. None is found,
     * so the previous result is cleared.
     */
    public void calculateTransit(GeoPoint start, GeoPoint end)
    {
        transitTime = 0;
        entryStation = null;
        exitStation = null;
    }

    /**
     * Appends the transit legs of the last transit route to the lists; nothing, when none was
     * found.
     */
    public void fillTransitRoute(List<GeoPoint> path, List<Instruction> instructions)
    {
    }

    /**
     * @return whether the last transit search found a station near the start
     */
    public boolean hasNearbyStation()
    {
        return entryStation != null;
    }

    /**
     * Walking route from the start of the last calculation to the given point (the entry station).
     */
    public void calculateTo(GeoPoint end)
    {
        distance = 0;
    }

    /**
     * Transit route from origin to destination, for the map; its points and instructions are read
     * with collectResults.
     *
     * @throws IOException when the route files cannot be read
     */
    public void compute(GeoPoint origin, GeoPoint destination) throws IOException
    {
        calculateTransit(origin, destination);
    }

    /**
     * Appends the points and instructions of the last compute to the lists; nothing, when no route
     * was found.
     */
    public void collectResults(List<SKCoordinate> coordinates, List<Instruction> instructions)
    {
    }

    /**
     * Releases the engine once its results are read.
     */
    public void close()
    {
        release();
    }
}
