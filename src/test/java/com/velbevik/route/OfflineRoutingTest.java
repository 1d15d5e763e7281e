package com.velbevik.route;

import static com.velbevik.AppStart.SAMPLE_GUIDE;
import static com.velbevik.AppStart.install;
import static com.velbevik.AppStart.next;
import static com.velbevik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tahiti.R;
import com.velbevik.ActivityNavigator;
import com.velbevik.AppStart;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.model.AppSection;
import com.velbevik.tools.FileUtil;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.MapViewRoutingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The routing screen (MapViewRoutingActivity) on the sample guide: a walk, the transit mode and
 * two places that no street joins. The guide comes from the content server stand-in through the
 * app's start, its route data from the assets that the download's street and metro steps unpack.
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
    private final Application app = RuntimeEnvironment.getApplication();
    private Intent home;

    /**
     * The sample guide from the content server stand-in (the first start downloads it, the next
     * one selects it), and its route data as syncStreet and syncMetro unpack the bundled st_ and me_
     * assets of the guide's city into its route folder.
     */
    @Before
    public void installTheSampleGuideAndItsRouteData() throws Exception {
        start.serve(SAMPLE_GUIDE);
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
        install();
        home = install();
        String routeDir = StoragePaths.getInstance(app).routePathFor(SuggestionDao.getInstance(app));
        for (String data : new String[] {"st_tahiti", "me_tahiti"}) {
            Files.copy(new File("stubs/content/assets/data/raw/" + data).toPath(), new File(routeDir + ".zip").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            assertTrue(FileUtil.unzipFile(routeDir + ".zip", routeDir, null, null));
        }
        AppStart.Reported.errors.clear();
    }

    @After
    public void dropSaxParserFactory() {
        System.clearProperty("javax.xml.parsers.SAXParserFactory");
    }

    @Test
    public void walkFollowsTheShortestStreets() throws Exception {
        MapViewRoutingActivity routing = routeFrom("Pearl Museum", "Island Drive Tour");
        // Harbour Street and Market Square, not the longer Lagoon Road; 626 m at 80 m a minute.
        assertEquals(List.of("Head SOUTH EAST on Harbour Street", "Slight Right at Market Square"), directions(routing));
        assertEquals("Island Drive Tour", text(routing.getWindow().getDecorView(), R.id.destinationFinalTV));
        assertEquals(" ~7 min", text(routing.getWindow().getDecorView(), R.id.estimatedTime));
        assertEquals(List.of(), AppStart.Reported.errors);
    }

    @Test
    public void transitTakesTheLineBetweenTheNearestStations() throws Exception {
        MapViewRoutingActivity routing = routeFrom("Pearl Museum", "Island Drive Tour");
        ViewPager banners = routing.findViewById(R.id.directionBannerGallery1);
        waitFor(() -> banners.getAdapter() != null);
        routing.findViewById(R.id.subwayBtn).performClick();
        waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 4);
        assertEquals(List.of("Head NORTH WEST on Harbour Street", "Enter Metro at Station Harbour Station",
                "Take line Harbour Line direction Market Station", "Stop and Exit Metro at Station Market Station"), directions(routing));
        assertEquals(List.of(), AppStart.Reported.errors);
    }

    @Test
    public void placesThatNoStreetJoinsHaveNoRoute() throws Exception {
        MapViewRoutingActivity routing = routeFrom("Pearl Museum", "Black Sand Beach");
        String noRoute = routing.getString(R.string.We_cannot_calculate_the_routing_between_the_specified_locations);
        waitFor(() -> noRoute.equals(message()));
        assertEquals(noRoute, message());
        assertEquals(null, ((ViewPager) routing.findViewById(R.id.directionBannerGallery1)).getAdapter());
        assertEquals(List.of(), AppStart.Reported.errors);
    }

    /** Opens the routing screen between two places, as the route options' previous-place button does. */
    private MapViewRoutingActivity routeFrom(String from, String to) throws InterruptedException {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, home).setup().get();
        ActivityNavigator.saveMapSettingsAndOpen(poi(to), poi(from), AppSection.ROUTAGE, guide);
        return Robolectric.buildActivity(MapViewRoutingActivity.class, next(MapViewRoutingActivity.class)).setup().get();
    }

    /** The directions the route's banners show, as the user pages through them. */
    private static List<String> directions(MapViewRoutingActivity routing) throws InterruptedException {
        ViewPager banners = routing.findViewById(R.id.directionBannerGallery1);
        waitFor(() -> banners.getAdapter() != null);
        Set<String> shown = new LinkedHashSet<>();
        for (int i = 0; i < banners.getAdapter().getCount(); i++) {
            banners.setCurrentItem(i, false);
            waitFor(() -> banners.getChildCount() > 0 && !banners(banners).contains(""));
            shown.addAll(banners(banners));
        }
        return new ArrayList<>(shown);
    }

    /** The texts of the banners laid out in the gallery. */
    private static List<String> banners(ViewGroup gallery) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < gallery.getChildCount(); i++) {
            texts.add(text(gallery.getChildAt(i), R.id.directionsInstructionsTV));
        }
        return texts;
    }

    /** The message of the dialog shown last. */
    private static String message() {
        return ShadowDialog.getLatestDialog() == null ? ""
                : text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int poi(String name) {
        try (Cursor cursor = SuggestionDao.getInstance(app).rawQuery("select z_pk from ZPOI where ZNAME = ?", new String[] {name})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
