package com.velbevik.planner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Writes one graph of a route folder in the layouts of the README's "Route files". */
final class RouteFolder {

    private final List<double[]> nodes = new ArrayList<>();
    private final List<List<int[]>> edges = new ArrayList<>();

    int node(double latitude, double longitude) {
        nodes.add(new double[]{latitude, longitude});
        edges.add(new ArrayList<>());
        return nodes.size() - 1;
    }

    /** An edge from one node to another, with its fields. */
    void edge(int from, int to, int... fields) {
        int[] edge = new int[fields.length + 1];
        edge[0] = to;
        System.arraycopy(fields, 0, edge, 1, fields.length);
        edges.get(from).add(edge);
    }

    void write(File dir, String coordinateFile, String adjacencyFile) throws IOException {
        dir.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, coordinateFile)))) {
            for (double[] node : nodes) {
                out.writeDouble(node[0]);
                out.writeDouble(node[1]);
            }
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, adjacencyFile)))) {
            out.writeInt(0);
            int slot = nodes.size() + 1;
            for (List<int[]> list : edges) {
                out.writeInt(slot);
                for (int[] edge : list) {
                    slot += edge.length;
                }
                slot++;
            }
            for (List<int[]> list : edges) {
                for (int[] edge : list) {
                    for (int value : edge) {
                        out.writeInt(value);
                    }
                }
                out.writeInt(-1);
            }
        }
    }

    static void writeInts(File file, int... values) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int value : values) {
                out.writeInt(value);
            }
        }
    }
}
