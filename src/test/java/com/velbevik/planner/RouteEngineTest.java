package com.velbevik.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tahiti.R;
import com.velbevik.model.RouteDirection;
import com.velbevik.poi.PixelPoint;
import com.velbevik.route.Instruction;
import com.velbevik.tools.ExceptionReporter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.geo.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The routing rules: nearest nodes, the shortest and the fastest way, no way at all. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RouteEngineTest.Reporter.class, instrumentedPackages = "com.velbevik.tools.ExceptionReporter")
public class RouteEngineTest {

    /** Keeps what the app's reporter swallows, so that a swallowed failure fails the test. */
    @Implements(ExceptionReporter.class)
    public static class Reporter {
        static final List<Throwable> logged = new ArrayList<>();

        @Implementation
        protected static void logException(Throwable e, boolean toLogFile) {
            logged.add(e);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String routeDir;

    // Streets: A runs east from n0 to n1, B north from n1 to n3; E is a detour from n0 north to
    // n5 and on to n3; F joins two nodes out on a motu, reached by no street.
    @Before
    public void writeRouteFolder() throws Exception {
        Reporter.logged.clear();
        File dir = folder.newFolder("route_tahiti");
        routeDir = dir.getPath() + "/";
        RouteFolder streets = new RouteFolder();
        int n0 = streets.node(-17.540, -149.570);
        int n1 = streets.node(-17.540, -149.568);
        int n3 = streets.node(-17.538, -149.568);
        int n5 = streets.node(-17.536, -149.570);
        int m0 = streets.node(-17.500, -149.500);
        int m1 = streets.node(-17.500, -149.498);
        link(streets, n0, n1, 0);
        link(streets, n1, n3, 1);
        link(streets, n0, n5, 4);
        link(streets, n5, n3, 4);
        link(streets, m0, m1, 5);
        streets.write(dir, "coord_streets_node_dat.PNG", "adj_streets_node_dat.PNG");

        // Line 1 runs s0-s1-s2 (way 0 towards s2, way 1 back); line 2 runs s1-s3 (way 2 towards
        // s3, way 3 back). Edges hold the way and the time in seconds.
        RouteFolder metro = new RouteFolder();
        int s0 = metro.node(-17.550, -149.575);
        int s1 = metro.node(-17.530, -149.560);
        int s2 = metro.node(-17.520, -149.550);
        int s3 = metro.node(-17.520, -149.575);
        metro.edge(s0, s1, 0, 120);
        metro.edge(s1, s2, 0, 120);
        metro.edge(s2, s1, 1, 120);
        metro.edge(s1, s0, 1, 120);
        metro.edge(s1, s3, 2, 180);
        metro.edge(s3, s1, 3, 180);
        metro.write(dir, "coord_metro_node_dat.PNG", "adj_metro_node_dat.PNG");
        RouteFolder.writeInts(new File(dir, "metro_way_name_dat.PNG"), 1, 1, 2, 2);
        RouteFolder.writeInts(new File(dir, "metro_way_direction_dat.PNG"), s2, s0, s3, s1);
    }

    private static void link(RouteFolder streets, int a, int b, int street) {
        streets.edge(a, b, street);
        streets.edge(b, a, street);
    }

    @Test
    public void aWalkRunsFromTheNearestNodesAlongTheShortestStreets() {
        RouteEngine engine = new RouteEngine(routeDir);
        GeoPoint start = new GeoPoint(-17.5401, -149.5701);
        GeoPoint end = new GeoPoint(-17.5379, -149.5681);
        engine.calculate(start, end);
        List<GeoPoint> path = new ArrayList<>();
        List<Instruction> instructions = new ArrayList<>();

        assertEquals(3, engine.fillRoute(path, instructions));
        assertEquals(-149.570, path.get(0).getLongitude(), 1e-9);
        assertEquals(-149.568, path.get(1).getLongitude(), 1e-9);
        assertEquals(-17.538, path.get(2).getLatitude(), 1e-9);
        // A (212 m) and B (222 m), not the 751 m detour, plus the walks to and from the nodes.
        assertEquals(434 + 15 + 15, engine.distance, 5);
        assertEquals(2, instructions.size());
        Instruction head = instructions.get(0);
        assertEquals(RouteDirection.HEAD, head.turnType);
        assertEquals(R.string.EAST, head.nameResId);
        assertEquals(0, head.directionId);
        assertEquals(212, head.distance, 2);
        Instruction turn = instructions.get(1);
        assertEquals(RouteDirection.LEFT, turn.turnType);
        assertEquals(1, turn.nameResId);
        assertEquals(-149.568, turn.location.getLongitude(), 1e-9);
        assertEquals(222, turn.distance, 2);
        assertTrue(Reporter.logged.isEmpty());
    }

    @Test
    public void pointsThatNoStreetJoinsHaveNoRoute() {
        RouteEngine engine = new RouteEngine(routeDir);
        engine.calculate(new GeoPoint(-17.5401, -149.5701), new GeoPoint(-17.5001, -149.4991));
        List<GeoPoint> path = new ArrayList<>();
        List<Instruction> instructions = new ArrayList<>();

        assertEquals(0, engine.fillRoute(path, instructions));
        assertEquals(0, engine.distance, 0);
        assertTrue(path.isEmpty());
        assertTrue(instructions.isEmpty());
        assertTrue(Reporter.logged.isEmpty());
    }

    @Test
    public void transitTakesTheLinesFromTheNearestStationsAndChangesBetweenThem() {
        MultiRouteEngine engine = new MultiRouteEngine(routeDir);
        engine.calculateTransit(new GeoPoint(-17.5495, -149.5755), new GeoPoint(-17.5201, -149.5751));
        List<GeoPoint> path = new ArrayList<>();
        List<Instruction> instructions = new ArrayList<>();
        engine.fillTransitRoute(path, instructions);

        assertEquals(-17.550, engine.entryStation.getLatitude(), 1e-9);
        assertEquals(-149.575, engine.exitStation.getLongitude(), 1e-9);
        assertEquals(5, engine.transitTime, 1e-9);
        assertEquals(3, path.size());
        assertTrue(path.get(1) instanceof PixelPoint);
        List<RouteDirection> turns = new ArrayList<>();
        for (Instruction instruction : instructions) {
            turns.add(instruction.turnType);
        }
        assertEquals(List.of(RouteDirection.ENTER, RouteDirection.TAKEMETRO, RouteDirection.TRANSIT,
                RouteDirection.TAKEMETRO, RouteDirection.EXIT), turns);
        assertEquals(1, instructions.get(1).nameResId);
        assertEquals(2, instructions.get(1).directionId);
        assertEquals(2, instructions.get(3).nameResId);
        assertEquals(3, instructions.get(3).directionId);
        assertEquals(3, instructions.get(4).nameResId);
        assertTrue(Reporter.logged.isEmpty());
    }

    @Test
    public void aStationFartherThanTheDestinationIsNotNear() {
        MultiRouteEngine engine = new MultiRouteEngine(routeDir);
        engine.calculateTransit(new GeoPoint(-17.5401, -149.5701), new GeoPoint(-17.5379, -149.5681));
        List<GeoPoint> path = new ArrayList<>();
        engine.fillTransitRoute(path, new ArrayList<>());

        assertFalse(engine.hasNearbyStation());
        assertNull(engine.exitStation);
        assertTrue(path.isEmpty());
        assertEquals(0, engine.transitTime, 0);
        // The walk is still there.
        assertEquals(3, engine.fillRoute(new ArrayList<>(), new ArrayList<>()));
    }
}
