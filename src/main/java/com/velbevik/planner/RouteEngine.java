package com.velbevik.planner;

import com.velbevik.model.RouteDirection;
import com.velbevik.model.TransportMode;
import com.velbevik.route.Instruction;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.tahiti.R;

import org.mapsforge.geo.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline street routing over the street files a guide unzips into its route folder (the README's
 * "Route files"): the street nodes nearest to each end, the shortest path between them over the
 * street graph, its points and its length, and an instruction wherever the path changes street,
 * holding the meters walked from there to the next one.
 */
public class RouteEngine
{
    /**
     * Length in meters of the last route found, the walks from the start to the first street node
     * and from the last one to the end included; 0 when none was found.
     */
    public double distance;
    /**
     * The route folder, ending with "/"; null once released.
     */
    protected String routeDir;
    /**
     * The start of the last calculation.
     */
    protected GeoPoint lastStart;
    private RouteGraph streets;
    private final ArrayList<GeoPoint> routePoints = new ArrayList<>();
    private final ArrayList<Instruction> routeInstructions = new ArrayList<>();

    public RouteEngine(String routeDir)
    {
        this.routeDir = routeDir;
    }

    /**
     * Routes from start to end over the streets. When the street files cannot be read or no path
     * joins the two nearest nodes, nothing is found.
     */
    public void calculate(GeoPoint start, GeoPoint end)
    {
        lastStart = start;
        distance = 0;
        routePoints.clear();
        routeInstructions.clear();
        if (routeDir == null)
        {
            return;
        }
        try
        {
            if (streets == null)
            {
                streets = new RouteGraph(routeDir, "coord_streets_node_dat.PNG", "adj_streets_node_dat.PNG", 1, false);
            }
            int from = streets.nearest(start);
            int to = streets.nearest(end);
            int[] path = from < 0 || to < 0 ? null : streets.shortestPath(from, to, -1);
            if (path == null)
            {
                return;
            }
            int node = from;
            GeoPoint point = streets.point(from);
            GeoPoint previous = null;
            routePoints.add(point);
            Instruction instruction = null;
            int street = -1;
            for (int edge : path)
            {
                GeoPoint next = streets.point(streets.field(edge, 0));
                if (instruction == null || streets.field(edge, 1) != street)
                {
                    street = streets.field(edge, 1);
                    instruction = new Instruction();
                    instruction.location = point;
                    instruction.travelMode = TransportMode.WALK;
                    if (previous == null)
                    {
                        instruction.turnType = RouteDirection.HEAD;
                        instruction.nameResId = compassPoint(GeoUtils.bearingBetweenLatLongs(point, next));
                        instruction.directionId = street;
                    }
                    else
                    {
                        instruction.turnType = resolveTurn(GeoUtils.bearingBetweenLatLongs(previous, point),
                                GeoUtils.bearingBetweenLatLongs(point, next));
                        instruction.nameResId = street;
                    }
                    routeInstructions.add(instruction);
                }
                double meters = streets.meters(node, edge);
                instruction.distance += meters;
                distance += meters;
                node = streets.field(edge, 0);
                previous = point;
                point = next;
                routePoints.add(point);
            }
            distance += GeoUtils.distanceBetween(start, routePoints.get(0)) + GeoUtils.distanceBetween(point, end);
        }
        catch (IOException e)
        {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Appends the last route's points and instructions to the lists.
     *
     * @return 0 when there is no route, else the number of points added
     */
    public int fillRoute(List<GeoPoint> path, List<Instruction> instructions)
    {
        path.addAll(routePoints);
        instructions.addAll(routeInstructions);
        return routePoints.size();
    }

    /**
     * Drops the route folder and the graph read from it; the engine finds nothing afterwards.
     */
    public void release()
    {
        routeDir = null;
        streets = null;
        distance = 0;
    }

    /**
     * The compass point string of a bearing as GeoUtils gives it: radians counter-clockwise from
     * west.
     */
    static int compassPoint(double bearing)
    {
        int[] points = {R.string.WEST, R.string.SOUTH_WEST, R.string.SOUTH, R.string.SOUTH_EAST,
                R.string.EAST, R.string.NORTH_EAST, R.string.NORTH, R.string.NORTH_WEST};
        return points[(int) Math.round(bearing / (Math.PI / 4)) % 8];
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
