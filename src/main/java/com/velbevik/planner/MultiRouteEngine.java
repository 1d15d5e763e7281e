package com.velbevik.planner;

import com.skobbler.ngx.SKCoordinate;
import com.velbevik.model.RouteDirection;
import com.velbevik.model.TransportMode;
import com.velbevik.route.Instruction;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;

import org.mapsforge.geo.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline routing with public transport: a walk to an entry station, the transit legs, and a walk
 * from the exit station. The entry and exit stations are the stations nearest to each end, each
 * only when it is nearer to its end than the two ends are to each other; the legs are the fastest
 * way between them over the metro graph of the route folder (the README's "Route files"). A guide
 * without metro files has no station.
 */
public class MultiRouteEngine extends RouteEngine
{
    /**
     * Minutes spent in transit on the last transit route; 0 when none was found.
     */
    public double transitTime;
    /**
     * The station near the start of the last transit search; null when there is none.
     */
    public GeoPoint entryStation;
    /**
     * The station where the last transit route ends; null when none was found.
     */
    public GeoPoint exitStation;
    private RouteGraph metro;
    private final ArrayList<GeoPoint> stations = new ArrayList<>();
    private final ArrayList<Instruction> transitInstructions = new ArrayList<>();

    public MultiRouteEngine(String routeDir)
    {
        super(routeDir);
    }

    /**
     * Walks from start to end, as calculate does, and looks for a transit route between them and
     * its entry and exit stations.
     */
    public void calculateTransit(GeoPoint start, GeoPoint end)
    {
        calculate(start, end);
        try
        {
            compute(start, end);
        }
        catch (IOException e)
        {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Appends the stations and instructions of the last transit route to the lists; nothing, when
     * none was found.
     */
    public void fillTransitRoute(List<GeoPoint> path, List<Instruction> instructions)
    {
        path.addAll(stations);
        instructions.addAll(transitInstructions);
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
        calculate(lastStart, end);
    }

    /**
     * Transit route from origin to destination, for the map; its stations and instructions are
     * read with collectResults.
     *
     * @throws IOException when the metro files cannot be read
     */
    public void compute(GeoPoint origin, GeoPoint destination) throws IOException
    {
        transitTime = 0;
        entryStation = null;
        exitStation = null;
        stations.clear();
        transitInstructions.clear();
        if (routeDir == null || !new File(routeDir + "coord_metro_node_dat.PNG").exists())
        {
            return;
        }
        if (metro == null)
        {
            metro = new RouteGraph(routeDir, "coord_metro_node_dat.PNG", "adj_metro_node_dat.PNG", 2, true);
        }
        double direct = GeoUtils.distanceBetween(origin, destination);
        int entry = metro.nearest(origin);
        if (entry < 0 || GeoUtils.distanceBetween(origin, metro.point(entry)) >= direct)
        {
            return;
        }
        entryStation = metro.point(entry);
        int exit = metro.nearest(destination);
        if (exit == entry || GeoUtils.distanceBetween(metro.point(exit), destination) >= direct)
        {
            return;
        }
        // The second field of an edge is its time in seconds.
        int[] path = metro.shortestPath(entry, exit, 2);
        if (path == null)
        {
            return;
        }
        ByteBuffer lines = RouteGraph.read(routeDir + "metro_way_name_dat.PNG");
        ByteBuffer directions = RouteGraph.read(routeDir + "metro_way_direction_dat.PNG");
        stations.add(entryStation);
        transitInstructions.add(stationStep(RouteDirection.ENTER, entry));
        int node = entry;
        int way = -1;
        Instruction ride = null;
        for (int edge : path)
        {
            if (metro.field(edge, 1) != way)
            {
                if (way >= 0)
                {
                    transitInstructions.add(stationStep(RouteDirection.TRANSIT, node));
                }
                way = metro.field(edge, 1);
                ride = stationStep(RouteDirection.TAKEMETRO, node);
                ride.nameResId = lines.getInt(way * 4);
                ride.directionId = directions.getInt(way * 4);
                transitInstructions.add(ride);
            }
            ride.distance += metro.meters(node, edge);
            transitTime += metro.field(edge, 2) / 60.0;
            node = metro.field(edge, 0);
            stations.add(metro.point(node));
        }
        transitInstructions.add(stationStep(RouteDirection.EXIT, node));
        exitStation = metro.point(node);
    }

    /**
     * A transit instruction at a station, named by the station's key.
     */
    private Instruction stationStep(RouteDirection turn, int station)
    {
        Instruction instruction = new Instruction();
        instruction.turnType = turn;
        instruction.travelMode = TransportMode.METRO;
        instruction.location = metro.point(station);
        instruction.nameResId = station;
        return instruction;
    }

    /**
     * Appends the stations and instructions of the last compute to the lists; nothing, when no
     * route was found.
     */
    public void collectResults(List<SKCoordinate> coordinates, List<Instruction> instructions)
    {
        coordinates.addAll(stations);
        instructions.addAll(transitInstructions);
    }

    /**
     * Releases the engine once its results are read.
     */
    public void close()
    {
        release();
    }

    @Override
    public void release()
    {
        super.release();
        metro = null;
    }
}
