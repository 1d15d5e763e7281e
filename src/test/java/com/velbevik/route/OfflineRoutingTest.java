package com.velbevik.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.security.ProviderInstaller;
import com.tahiti.R;
import com.velbevik.dao.AppDatabase;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.MapManager;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Field;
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
@Config(shadows = {OfflineRoutingTest.PlayServicesProviderInstaller.class, OfflineRoutingTest.Reporter.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class OfflineRoutingTest {

    /** Play services answers the async install on the main thread, as on a device that has it. */
    @Implements(ProviderInstaller.class)
    public static class PlayServicesProviderInstaller {
        @Implementation
        protected static void installIfNeededAsync(Context context, ProviderInstaller.ProviderInstallListener listener) {
            new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
        }
    }

    /** Keeps what the app's reporter swallows, so that a swallowed failure fails the test. */
    @Implements(ExceptionReporter.class)
    public static class Reporter {
        static final List<Throwable> logged = new ArrayList<>();

        @Implementation
        protected static void logException(Throwable e, boolean toLogFile) {
            logged.add(e);
        }
    }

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

    private ContentServer server;

    @Before
    public void startContentServerAndBindLocationService() throws Exception {
        newProcess();
        server = new ContentServer(new File("stubs/content"));
        System.setProperty("local.server", server.url());
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class),
                Robolectric.setupService(LocationService.class).onBind(intent));
    }

    @After
    public void stopContentServer() throws Exception {
        System.clearProperty("local.server");
        System.clearProperty("javax.xml.parsers.SAXParserFactory");
        server.stop();
        newProcess();
    }

    /** A fresh install: the app's process-wide singletons are dropped. */
    private static void newProcess() throws ReflectiveOperationException {
        for (Class<?> owner : new Class<?>[] {SuggestionDao.class, AppDatabase.class, StoragePaths.class,
                IndexImporter.class, AppSettings.class, MapManager.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void walkTransitAndNoRouteOnTheSampleGuide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first start downloads the guide; the next one selects it.
        start();
        start();
        SuggestionDao db = SuggestionDao.getInstance(app);
        // What syncStreet and syncMetro do with the bundled st_ and me_ assets of the guide's city.
        String routeDir = StoragePaths.getInstance(app).routePathFor(db);
        for (String data : new String[] {"st_tahiti", "me_tahiti"}) {
            Files.copy(new File("stubs/content/assets/data/raw/" + data).toPath(), new File(routeDir + ".zip").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            assertTrue(FileUtil.unzipFile(routeDir + ".zip", routeDir, null, null));
        }
        Reporter.logged.clear();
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
        assertTrue(Reporter.logged.toString(), Reporter.logged.isEmpty());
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

    /** The launcher's start with its data setup (action 2), run to its end. */
    private static void start() throws InterruptedException {
        GuideContainerSplashScreenActivity splash = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
        Intent setup = null;
        for (int i = 0; i < 200 && setup == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            setup = shadowOf(splash).getNextStartedService();
            while (setup != null && !DownloadIntentService.class.getName().equals(setup.getComponent().getClassName())) {
                setup = shadowOf(splash).getNextStartedService();
            }
            Thread.sleep(50);
        }
        ServiceController<DownloadIntentService> service = Robolectric.buildService(DownloadIntentService.class, setup).create();
        service.startCommand(0, 1);
        for (int i = 0; i < 1200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("the data setup did not end", shadowOf(service.get()).isStoppedBySelf());
    }
}
