package com.velbevik.route;

import static com.velbevik.AppStart.SAMPLE_GUIDE;
import static com.velbevik.AppStart.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.AppStart;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.TripDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.Poi;
import com.velbevik.tools.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Routes on the sample guide as the routing screen does (RouteNavigationFragment.requestRoute): the
 * guide comes from the content server stand-in through the app's start, its route data from the
 * assets that the download's street and metro steps unpack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class OfflineRoutingTest {

    /** Android's SAX parser reports local names (its reader handles namespaces by default); the JVM's only when asked. */
    public static class AndroidSaxParserFactory extends SAXParserFactory {
        private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

        public AndroidSaxParserFactory() {
            jvm.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return jvm.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            jvm.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            return jvm.getFeature(name);
        }
    }

    @Rule
    public final AppStart start = new AppStart();

    @Before
    public void startContentServer() throws Exception {
        start.serve(SAMPLE_GUIDE);
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
    }

    @After
    public void dropSaxParserFactory() {
        System.clearProperty("javax.xml.parsers.SAXParserFactory");
    }

    @Test
    public void walkTransitAndNoRouteOnTheSampleGuide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first start downloads the guide; the next one selects it.
        install();
        install();
        SuggestionDao db = SuggestionDao.getInstance(app);
        // What syncStreet and syncMetro do with the bundled st_ and me_ assets of the guide's city.
        String routeDir = StoragePaths.getInstance(app).routePathFor(db);
        for (String data : new String[] {"st_tahiti", "me_tahiti"}) {
            Files.copy(new File("stubs/content/assets/data/raw/" + data).toPath(), new File(routeDir + ".zip").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            assertTrue(FileUtil.unzipFile(routeDir + ".zip", routeDir, null, null));
        }
        AppStart.Reported.errors.clear();
        Poi museum = poi(db, "Pearl Museum");
        Poi tour = poi(db, "Island Drive Tour");
        TripDao trips = new TripDao(app);

        RouteCalculator walk = new RouteCalculator(app, db);
        walk.route(app, tour, museum, trips, false);
        assertTrue(walk.found);
        // From the museum to the tour's start, the street nodes between them, and the tour.
        assertEquals(7, trips.loadRoutePoints(walk.routeKey).size());
        assertEquals(List.of("Head SOUTH EAST on Harbour Street", "Slight Right at Market Square"), texts(trips, walk, app, db));
        assertEquals(626 / 80.0, walk.travelTime, 0.1);

        RouteCalculator transit = new RouteCalculator(app, db);
        transit.route(app, tour, museum, trips, true);
        assertTrue(transit.found);
        assertEquals(List.of("Head NORTH WEST on Harbour Street", "Enter Metro at Station Harbour Station",
                "Take line Harbour Line direction Market Station", "Stop and Exit Metro at Station Market Station"),
                texts(trips, transit, app, db));

        RouteCalculator none = new RouteCalculator(app, db);
        none.route(app, poi(db, "Black Sand Beach"), museum, trips, false);
        assertFalse(none.found);
        assertEquals("We cannot calculate the routing between the specified locations", app.getString(none.errorCode));
        assertTrue(AppStart.Reported.errors.toString(), AppStart.Reported.errors.isEmpty());
    }

    private static List<String> texts(TripDao trips, RouteCalculator route, Context context, SuggestionDao db) {
        List<String> texts = new ArrayList<>();
        for (Instruction instruction : trips.loadInstructions(route.routeKey)) {
            texts.add(instruction.buildText(context, db));
        }
        return texts;
    }

    private static Poi poi(SuggestionDao db, String name) {
        try (Cursor cursor = db.rawQuery("select z_pk from ZPOI where ZNAME = ?", new String[] {name})) {
            cursor.moveToFirst();
            return Poi.loadPoiBasic(cursor.getInt(0), db);
        }
    }
}
