package com.velbevik.view.map;

import static com.velbevik.AppStart.SAMPLE_GUIDE;
import static com.velbevik.AppStart.install;
import static com.velbevik.AppStart.next;
import static com.velbevik.AppStart.settle;
import static com.velbevik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velbevik.ActivityNavigator;
import com.velbevik.AppStart;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.model.AppSection;
import com.velbevik.model.PlaceAction;
import com.velbevik.osm.views.overlay.ItemListOverlay;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.fragment.map.MapFragment2;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.settings.TransportMapActivity;
import com.tahiti.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.geo.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The map screens, each reached as its caller reaches it, on the sample guide of the content
 * server stand-in: the first start downloads it, the next one selects it. The renderers are
 * stand-ins; the app's code around them runs. Robolectric draws natively, as a device does, so
 * markers are snapshots of drawn views and pictures are decoded. What the app's reporter swallows
 * in the map code fails the test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class MapScreensTest {

    private static final String[] MAP_CODE = {"com.velbevik.view.map.", "com.velbevik.view.fragment.map.",
            "com.velbevik.osm.", "com.velbevik.map.", "com.velbevik.route.", TransportMapActivity.class.getName()};

    @Rule
    public final AppStart start = new AppStart();
    private final Application app = RuntimeEnvironment.getApplication();
    private Intent home;

    @Before
    public void installTheSampleGuide() throws Exception {
        start.serve(SAMPLE_GUIDE);
        install();
        home = install();
        AppStart.Reported.errors.clear();
    }

    @After
    public void mapCodeSwallowedNothing() {
        for (Throwable t : AppStart.Reported.thrownIn(MAP_CODE)) {
            throw new AssertionError("the map code swallowed " + t, t);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void explorationMapPlacesTheGuidesPoisAndATapOpensOne() throws InterruptedException {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, home).setup().get();
        settle(1);
        guide.findViewById(R.id.mapRL).performClick();
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, next(MapViewActivity.class)).setup().get();
        Fragment child = map.getSupportFragmentManager().findFragmentById(R.id.map_ex_fragment)
                .getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        MapView view = poisPlaced((MapFragment2) child, 7);

        tap(view, new GeoPoint(-17.4951, -149.4826));
        View balloon = child.getView().findViewById(R.id.balloon_main_layout);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertEquals("Black Sand Beach", text(balloon, R.id.balloon_item_title));
        balloon.performClick();
        waitFor(() -> page(child) != null);
        assertEquals("Black Sand Beach", ((TextView) page(child)).getText().toString());
    }

    @Test
    public void locateScreenReturnsThePositionToItsCaller() throws InterruptedException {
        MapViewActivity caller = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        // As the route options of a place's page ask for a start on the map.
        ActivityNavigator.openLocateOnMap(-17.5358, -149.5680, 17, 3, -1, PlaceAction.FOR_ROUTAGE_POI_DETAIL, null, caller);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        LocateOnMapActivity locate = Robolectric.buildActivity(LocateOnMapActivity.class, request.intent).setup().get();
        poisPlaced((MapFragment2) locate.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP"), 0);

        locate.findViewById(R.id.routeBtn).performClick();
        assertTrue(locate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(locate).getResultCode());
        Intent position = shadowOf(locate).getResultIntent();
        assertEquals(-17.5358, position.getDoubleExtra("start_lat", 0), 1e-9);
        assertEquals(-149.5680, position.getDoubleExtra("start_lon", 0), 1e-9);
        shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, position);
        next(MapViewRoutingActivity.class);
    }

    @Test
    public void checkInMapShowsTheListsPois() throws InterruptedException {
        // As the journal's check-in picker does with the subject Sightseeing.
        AppSettings.getInstance(app).putInt("KY_CURRENT_SUBJECT_" + GuideBrowserCheckInListActivity.class.getName()
                + "_" + AppSettings2.appName, 1);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, home).setup().get();
        ActivityNavigator.startActivityClass(GuideBrowserCheckInListActivity.class, true, guide);
        GuideBrowserCheckInListActivity list = Robolectric.buildActivity(GuideBrowserCheckInListActivity.class, next(GuideBrowserCheckInListActivity.class)).setup().get();
        settle(1);
        list.findViewById(R.id.mapBtn).performClick();
        GuideBrowserMapCheckInActivity map = Robolectric.buildActivity(GuideBrowserMapCheckInActivity.class, next(GuideBrowserMapCheckInActivity.class)).setup().get();
        poisPlaced((MapFragment2) map.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP"), 3);

        ListView rows = map.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(text(rows.getChildAt(i), R.id.label));
        }
        assertEquals(List.of("Black Sand Beach", "Lagoon Beach Park", "Pearl Museum"), names);
    }

    @Test
    public void routingScreenAnswersTheRouteRequest() throws InterruptedException {
        MapViewActivity caller = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        // As a place's route options start from a position: to the Pearl Museum.
        ActivityNavigator.saveLocationAndOpenMap(3, false, new GeoPoint(-17.5366, -149.5670), AppSection.ROUTAGE, caller);
        MapViewRoutingActivity routing = Robolectric.buildActivity(MapViewRoutingActivity.class, next(MapViewRoutingActivity.class)).setup().get();
        // The app's assets hold no route data, so the guide's route folder is empty: the route engine
        // reports its missing street graph, and no route is found.
        String noRoute = routing.getString(R.string.We_cannot_calculate_the_routing_between_the_specified_locations);
        waitFor(() -> noRoute.equals(dialogMessage()));
        assertEquals("Pearl Museum", text(routing.getWindow().getDecorView(), R.id.destinationFinalTV));
        assertEquals(noRoute, dialogMessage());
        assertTrue(AppStart.Reported.errors.removeIf(e -> e instanceof FileNotFoundException
                && e.getMessage().contains("/route_tahiti/coord_streets_node_dat.PNG")));
    }

    @Test
    public void routeBackToTheShipOpensAndAnswers() throws InterruptedException {
        // The extras ActivityNavigator.openCruiseRoute hands the screen: start, ship, route kind.
        Intent route = new Intent(app, CruiseRouteMapActivity.class)
                .putExtra("KGS", new GeoPoint(-17.5349, -149.5700).toCoordinateString())
                .putExtra("KGE", new GeoPoint(-17.5400, -149.5600).toCoordinateString())
                .putExtra("KRC", 785);
        CruiseRouteMapActivity ship = Robolectric.buildActivity(CruiseRouteMapActivity.class, route).setup().get();
        // The guide's route folder is empty: no route is found.
        String noRoute = ship.getString(R.string.We_cannot_calculate_the_routing_between_the_specified_locations);
        waitFor(() -> noRoute.equals(toastMessage()));
        assertEquals(ship.getString(R.string.Ship), text(ship.getWindow().getDecorView(), R.id.destinationFinalTV));
        assertEquals(noRoute, toastMessage());
    }

    @Test
    public void transportMapShowsItsPicture() throws Exception {
        MapViewActivity caller = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        ActivityNavigator.openTransportMap(caller);
        Intent open = next(TransportMapActivity.class);
        // The sample guide has no transport map: the screen closes.
        TransportMapActivity none = Robolectric.buildActivity(TransportMapActivity.class, open).setup().get();
        waitFor(none::isFinishing);
        assertTrue(none.isFinishing());

        insert("ZGRAPHIC", "ZIDMTRIP", 1, "ZIMAGEFILENAME", "transport_map_jpeg_tahiti.jpg");
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.RGB_565);
        try (FileOutputStream out = new FileOutputStream(new File(StoragePaths.getInstance(app).getGraphicsDir(), "transport_map_jpeg_tahiti.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TransportMapActivity shown = Robolectric.buildActivity(TransportMapActivity.class, open).setup().get();
        ImageView image = shown.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);
        Drawable drawn = image.getDrawable();
        assertNotNull("no picture shown", drawn);
        assertEquals(4 * drawn.getIntrinsicHeight(), 3 * drawn.getIntrinsicWidth());
        assertTrue(!shown.isFinishing());
    }

    /** Waits until the map child has its controller and its markers overlay holds count items. */
    private static MapView poisPlaced(MapFragment2 child, int count) throws InterruptedException {
        waitFor(() -> child.map != null && markers((MapView) child.map) == count);
        assertNotNull("no map controller", child.map);
        assertEquals(count, markers((MapView) child.map));
        return (MapView) child.map;
    }

    /** The title of the POI page that the map child shows, or null. */
    private static View page(Fragment child) {
        List<Fragment> pages = child.getChildFragmentManager().getFragments();
        return pages.isEmpty() ? null : pages.get(0).getView().findViewById(R.id.titlePoiTV);
    }

    private static int markers(MapView map) {
        int most = 0;
        for (Object overlay : map.getOverlays()) {
            if (overlay instanceof ItemListOverlay) {
                most = Math.max(most, ((ItemListOverlay<?>) overlay).getItems().size());
            }
        }
        return most;
    }

    private static void tap(MapView map, GeoPoint at) throws InterruptedException {
        Point pixel = map.getProjection().a(at, new Point());
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixel.x, pixel.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pixel.x, pixel.y, 0));
        settle(1);
    }

    private static String dialogMessage() {
        return ShadowDialog.getLatestDialog() == null ? ""
                : text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static String toastMessage() {
        return ShadowToast.getLatestToast() == null ? "" : text(ShadowToast.getLatestToast().getView(), R.id.messageTV);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void insert(String table, Object... columns) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            row.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        assertTrue(SuggestionDao.getInstance(app).insertRecord(table, row) >= 0);
    }
}
