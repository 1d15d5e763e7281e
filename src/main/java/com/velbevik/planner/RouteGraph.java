package com.velbevik.planner;

import com.velbevik.poi.PixelPoint;
import com.velbevik.tools.GeoUtils;

import org.mapsforge.geo.GeoPoint;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * One graph of a guide's route folder (the README's "Route files"). The coordinate file holds a
 * 16-byte record per node, a big-endian latitude then longitude, as StreetQueries reads it. The
 * adjacency file is read as name_to_nodes_dat.PNG is: big-endian int slots, slot n + 1 holding the
 * slot where node n's edge list starts. An edge is the neighbour node followed by its fields, and
 * -1 ends the list.
 */
final class RouteGraph
{
    private final ByteBuffer coordinates;
    private final ByteBuffer adjacency;
    /**
     * Ints per edge: the neighbour and its fields.
     */
    private final int edgeSize;
    /**
     * Whether the nodes are stations, so that their points are PixelPoints.
     */
    private final boolean stations;

    RouteGraph(String routeDir, String coordinateFile, String adjacencyFile, int fields, boolean stations) throws IOException
    {
        coordinates = read(routeDir + coordinateFile);
        adjacency = read(routeDir + adjacencyFile);
        edgeSize = fields + 1;
        this.stations = stations;
    }

    static ByteBuffer read(String path) throws IOException
    {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            in.readFully(data);
        }
        return ByteBuffer.wrap(data);
    }

    GeoPoint point(int node)
    {
        double latitude = coordinates.getDouble(node * 16);
        double longitude = coordinates.getDouble(node * 16 + 8);
        return stations ? new PixelPoint(latitude, longitude) : new GeoPoint(latitude, longitude);
    }

    /**
     * @return the node nearest to the point, or -1 when the graph has none
     */
    int nearest(GeoPoint point)
    {
        int nearest = -1;
        double best = Double.MAX_VALUE;
        for (int node = 0; node < coordinates.capacity() / 16; node++)
        {
            double meters = GeoUtils.distanceBetween(point, point(node));
            if (meters < best)
            {
                best = meters;
                nearest = node;
            }
        }
        return nearest;
    }

    /**
     * The int at the given field of an edge; field 0 is the neighbour.
     */
    int field(int edge, int field)
    {
        return adjacency.getInt((edge + field) * 4);
    }

    /**
     * Length in meters of the edge from the node.
     */
    double meters(int node, int edge)
    {
        return GeoUtils.distanceBetween(point(node), point(field(edge, 0)));
    }

    /**
     * The cheapest path between two nodes (Dijkstra). An edge costs its length in meters, or,
     * with a cost field, the int in that field.
     *
     * @return the edges of the path in order (none when from is to), or null when no path joins
     *         the two nodes
     */
    int[] shortestPath(int from, int to, int costField)
    {
        int nodes = coordinates.capacity() / 16;
        double[] cost = new double[nodes];
        int[] via = new int[nodes];
        int[] previous = new int[nodes];
        Arrays.fill(cost, Double.MAX_VALUE);
        cost[from] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        queue.add(new double[]{0, from});
        while (!queue.isEmpty())
        {
            double[] head = queue.poll();
            int node = (int) head[1];
            if (node == to)
            {
                break;
            }
            if (head[0] > cost[node])
            {
                continue;
            }
            for (int edge = adjacency.getInt((node + 1) * 4); field(edge, 0) != -1; edge += edgeSize)
            {
                int next = field(edge, 0);
                double total = cost[node] + (costField < 0 ? meters(node, edge) : field(edge, costField));
                if (total < cost[next])
                {
                    cost[next] = total;
                    via[next] = edge;
                    previous[next] = node;
                    queue.add(new double[]{total, next});
                }
            }
        }
        if (cost[to] == Double.MAX_VALUE)
        {
            return null;
        }
        int count = 0;
        for (int node = to; node != from; node = previous[node])
        {
            count++;
        }
        int[] path = new int[count];
        for (int node = to; node != from; node = previous[node])
        {
            path[--count] = via[node];
        }
        return path;
    }
}
