package com.velbevik.view.map;

import static com.velbevik.AppStart.SAMPLE_GUIDE;
import static com.velbevik.AppStart.install;
import static com.velbevik.AppStart.next;
import static com.velbevik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.ActivityNavigator;
import com.velbevik.AppStart;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.ar.ArPoiManager;
import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.ar.views.ArPointItem;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.model.PlaceAction;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.mapview.AirportOverlay;
import com.velbevik.osm.views.overlay.ItemListOverlay;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.sensor.OrientationSensor;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.FileUtil;
import com.velbevik.util.DateUtil;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalEntryEditDialog;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.map.balloon.OsmMapFragment;
import com.velbevik.view.fragment.poi2.BasePoiPagerFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.settings.TransportMapActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.skobbler.ngx.search.SKSearchResult;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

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
        guide.findViewById(R.id.mapRL).performClick();
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, next(MapViewActivity.class)).setup().get();
        Fragment child = map.getSupportFragmentManager().findFragmentById(R.id.map_ex_fragment)
                .getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        MapView view = poisPlaced((AbstractMapFragment) child, 7);

        // Zoomed in on the island, as a user does: the map places the POIs in view, the beach's
        // marker apart from the others.
        view.getMapViewPosition().setZoomLevel((byte) 11);
        view.getMapViewPosition().setCenter(new GeoPoint(-17.515, -149.525));
        poisPlaced((AbstractMapFragment) child, 7);
        GeoPoint beach = new GeoPoint(-17.4951, -149.4826);
        Point museum = view.getProjection().toPixels(new GeoPoint(-17.5358, -149.5680), null);
        assertTrue("the markers overlap", Math.abs(view.getProjection().toPixels(beach, null).x - museum.x) > 100);
        tap(view, beach);
        View balloon = child.getView().findViewById(R.id.balloon_main_layout);
        waitFor(() -> balloon.getVisibility() == View.VISIBLE);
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
        poisPlaced((AbstractMapFragment) locate.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP"), 0);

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
    public void addListsMapsShowTheListsPlacesAndARowOpensItsPage() throws InterruptedException {
        // A trip from My trip, arriving today: the museum in the morning, the hotel for the night.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, home).setup().get();
        guide.findViewById(R.id.myTripRL).performClick();
        MyTripActivity myTrip = Robolectric.buildActivity(MyTripActivity.class, next(MyTripActivity.class)).setup().get();
        ((TowDateFragment) myTrip.getSupportFragmentManager().findFragmentById(R.id.dateFragment))
                .onDateSelected(DateUtil.clearTimeOfDay(Calendar.getInstance()).getTimeInMillis(), true);
        myTrip.findViewById(R.id.manualyAddPlaceLL).performClick();
        next(TripActivity.class);
        SuggestionDao db = SuggestionDao.getInstance(app);
        Trip trip = Trip.getCurrent(db);
        assertTrue(TripVisitDao.insertVisitAtBestPosition(poi("Pearl Museum"), 1, 1, trip.pk, db));
        assertTrue(TripVisitDao.insertVisitAtBestPosition(poi("Harbour View Hotel"), 1, 4, trip.pk, db));
        // Add's period choice: the afternoon.
        assertTrue(Trip.setCurrentPeriod(2, trip.pk, trip.shareId, db));

        // Add's choices open the lists: a subject, on my way, near my accommodation. The subject's
        // map shows its places; the others show the day's stops, the museum and the hotel.
        ActivityNavigator.openBrowserList(1, -1, ScreenOrigin.ADD_TO_MY_TRIP, true, guide);
        browseMap(GuideBrowserListActivity.class, GuideBrowserMapActivity.class, 3,
                "Black Sand Beach", "Lagoon Beach Park", "Pearl Museum");
        ActivityNavigator.openOnMyWayList(-1, guide);
        browseMap(GuideBrowserOnMyWayListActivity.class, GuideBrowserMapOnMyWayActivity.class, 2,
                "Harbour Grill Lunch Offer", "Island Drive Tour", "Lagoon Boat Tour");
        AppSettings.getInstance(app).putInt("KY_CURRENT_SUBJECT_" + GuideBrowserNearAccomodationListActivity.class.getName()
                + "_" + AppSettings2.appName, -1);
        ActivityNavigator.startActivityFromClass(GuideBrowserNearAccomodationListActivity.class, guide);
        browseMap(GuideBrowserNearAccomodationListActivity.class, GuideBrowserMapNearMyAccomodationActivity.class, 2,
                "Harbour Grill Lunch Offer", "Island Drive Tour", "Lagoon Beach Park", "Lagoon Boat Tour", "Pearl Museum");
    }

    @Test
    public void checkInMapShowsTheListsPois() throws InterruptedException {
        // As the journal's check-in picker does with the subject Sightseeing.
        AppSettings.getInstance(app).putInt("KY_CURRENT_SUBJECT_" + GuideBrowserCheckInListActivity.class.getName()
                + "_" + AppSettings2.appName, 1);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, home).setup().get();
        ActivityNavigator.startActivityClass(GuideBrowserCheckInListActivity.class, true, guide);
        browseMap(GuideBrowserCheckInListActivity.class, GuideBrowserMapCheckInActivity.class, 3,
                "Black Sand Beach", "Lagoon Beach Park", "Pearl Museum");
    }

    @Test
    public void routeBackToTheShipOpensAndAnswers() throws InterruptedException {
        // The extras ActivityNavigator.openCruiseRoute hands the screen: start, ship, route kind.
        Intent route = new Intent(app, CruiseRouteMapActivity.class)
                .putExtra("KGS", new GeoPoint(-17.5349, -149.5700).toCoordinateString())
                .putExtra("KGE", new GeoPoint(-17.5400, -149.5600).toCoordinateString())
                .putExtra("KRC", 785);
        CruiseRouteMapActivity ship = Robolectric.buildActivity(CruiseRouteMapActivity.class, route).setup().get();
        // The screen asks the SKMaps router for a route from the start to the ship, not the offline
        // engine (whose empty route folder would be reported). The router's stand-in routes nothing:
        // it answers a request with both ends "no results", which the screen shows plainly; a
        // missing end would be named in brackets.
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

    /**
     * From the list screen that was opened, its map button: the map opens with the markers, and with
     * the list's places in its own list; a tap on a row opens that row's place.
     */
    private static <T extends BaseGuideBrowserMapActivity> T browseMap(Class<? extends FragmentActivity> listScreen,
            Class<T> mapScreen, int markers, String... places) throws InterruptedException {
        FragmentActivity list = Robolectric.buildActivity(listScreen, next(listScreen)).setup().get();
        String listed = AppStart.texts(AppStart.layout(AppStart.loaded(list.findViewById(R.id.recyclerViewList))));
        for (String place : places) {
            assertTrue(place + " is not listed: " + listed, listed.contains(place + "|"));
        }
        View mapButton = list.findViewById(R.id.mapBtn);
        waitFor(mapButton::hasOnClickListeners);
        mapButton.performClick();
        T map = Robolectric.buildActivity(mapScreen, next(mapScreen)).setup().get();
        poisPlaced((AbstractMapFragment) map.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP"), markers);
        ListView rows = map.findViewById(R.id.list);
        waitFor(() -> rows.getCount() == places.length && rows.getChildCount() > 1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            names.add(DatabaseAccess.getString((Cursor) rows.getItemAtPosition(i), "ZA_ZNAME"));
        }
        names.sort(null);
        assertEquals(List.of(places), names);

        // The last row shown, not the first, so that a row's subject id is not taken for its position.
        int last = rows.getChildCount() - 1;
        String place = text(rows.getChildAt(last), R.id.label);
        rows.performItemClick(rows.getChildAt(last), rows.getFirstVisiblePosition() + last, rows.getItemIdAtPosition(last));
        if (map instanceof GuideBrowserMapCheckInActivity) {
            // A check-in: the journal entry of the place.
            waitFor(() -> AppStart.find(map.getSupportFragmentManager(), JournalEntryEditDialog.class) != null);
            JournalEntryEditDialog entry = AppStart.find(map.getSupportFragmentManager(), JournalEntryEditDialog.class);
            assertEquals(poi(place), entry.requireArguments().getInt("ID_POI_KEY"));
        } else {
            waitFor(() -> AppStart.find(map.getSupportFragmentManager(), BasePoiPagerFragment.class) != null);
            BasePoiPagerFragment pager = AppStart.find(map.getSupportFragmentManager(), BasePoiPagerFragment.class);
            waitFor(() -> page(pager) != null && !text(page(pager).getView(), R.id.titlePoiTV).isEmpty());
            assertNotNull("no page opened", page(pager));
            assertEquals(place, text(page(pager).getView(), R.id.titlePoiTV));
        }
        return map;
    }

    /** The page the pager shows, once it has one. */
    private static Fragment page(BasePoiPagerFragment pager) {
        ViewPager pages = pager.getView() == null ? null : pager.getView().findViewById(R.id.pager);
        Fragment page = pages == null || pages.getAdapter() == null ? null : (Fragment) pager.poiAt(pages.getCurrentItem());
        return page == null || page.getView() == null ? null : page;
    }

    private static int poi(String name) {
        return Integer.parseInt(AppStart.rows("select z_pk from ZPOI where ZNAME = '" + name + "'"));
    }

    /** Waits until the map child has its controller and its markers overlay holds count items. */
    private static MapView poisPlaced(AbstractMapFragment child, int count) throws InterruptedException {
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

    private static void tap(MapView map, GeoPoint at) {
        Point pixel = map.getProjection().toPixels(at, new Point());
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixel.x, pixel.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pixel.x, pixel.y, 0));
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

    @Test
    public void aStreetFoundOnTheExplorationMapIsDrawnByTheMainThread() throws Exception {
        // The guide's streets, as the download's street step unpacks them.
        String routeDir = StoragePaths.getInstance(app).routePathFor(SuggestionDao.getInstance(app));
        Files.copy(new File("stubs/content/assets/data/raw/st_tahiti").toPath(), new File(routeDir + ".zip").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        assertTrue(FileUtil.unzipFile(routeDir + ".zip", routeDir, null, null));
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, home).setup().get();
        guide.findViewById(R.id.mapRL).performClick();
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, next(MapViewActivity.class)).setup().get();
        Fragment host = map.getSupportFragmentManager().findFragmentById(R.id.map_ex_fragment);
        MapView view = poisPlaced((AbstractMapFragment) host.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP"), 7);
        double start = view.getMapViewPosition().getCenter().getLatitude();

        // Harbour Street (key 1) picked in the street search, as its row hands it to the map.
        SKSearchResult street = new SKSearchResult();
        street.setId(1);
        ((SearchFragment.SearchActionListener) host).onResultSelected(street, "Harbour");
        // The background steps queued so far have run, the main thread not yet: the map is as it was.
        CountDownLatch ran = new CountDownLatch(1);
        AsyncRunner.runInBackground(new BackgroundTask<Void>() {
            @Override
            protected Void compute() {
                ran.countDown();
                return null;
            }
        });
        ran.await();
        assertEquals(start, view.getMapViewPosition().getCenter().getLatitude(), 0);
        waitFor(() -> view.getMapViewPosition().getCenter().getLatitude() != start);
        assertEquals(-17.5359, view.getMapViewPosition().getCenter().getLatitude(), 1e-3);
    }

    @Test
    public void tripMapKeepsThePositionItWasLeftAt() throws InterruptedException {
        // As the trip screens open it, with no extras.
        ActivityController<TripMapActivity> left = Robolectric.buildActivity(TripMapActivity.class).setup();
        MapView view = tripMapShown(left.get());
        view.getMapViewPosition().setCenter(new GeoPoint(-17.5358, -149.5680));
        left.pause().stop().destroy();

        // Opened again, the map starts from the kept position (the stand-in renderer, which has no
        // map file, does not move to it), and does not write its fresh one over it.
        tripMapShown(Robolectric.buildActivity(TripMapActivity.class).setup().get());
        assertEquals(-17.5358, AppSettings.getInstance(app).getFloat("latitude_" + OsmMapFragment.class.getName()
                + "_" + AppSettings2.getDestinationName(app), 0), 1e-4);
    }

    @Test
    public void mapCompassListensAgainAfterAnotherMapClosed() throws InterruptedException {
        // A device with a compass.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActivityController<TripMapActivity> kept = Robolectric.buildActivity(TripMapActivity.class).setup();
        tripMapShown(kept.get());
        Fragment map = kept.get().getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        assertTrue(compassOf(sensors, map));

        // Another map opened over it and closed: back on the first map, its compass listens again.
        kept.pause();
        ActivityController<TripMapActivity> other = Robolectric.buildActivity(TripMapActivity.class).setup();
        tripMapShown(other.get());
        other.pause().stop().destroy();
        kept.resume();
        assertTrue(compassOf(sensors, map));
    }

    /** Whether the fragment's compass listens to the sensors. */
    private static boolean compassOf(SensorManager sensors, Fragment map) {
        return shadowOf(sensors).getListeners().stream().anyMatch(l -> l instanceof OrientationSensor && ((OrientationSensor) l).listener == map);
    }

    /** Waits until the trip map's fragment has put its map on the screen. */
    private static MapView tripMapShown(TripMapActivity trip) throws InterruptedException {
        AbstractMapFragment child = (AbstractMapFragment) trip.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        waitFor(() -> child.map != null && ((View) child.map).getParent() != null);
        assertNotNull("no map shown", ((View) child.map).getParent());
        return (MapView) child.map;
    }

    @Test
    public void augmentedRealityPanelShowsTheTappedPlacesRatingAndPrice() throws InterruptedException {
        // As the guide home's AR button opens it once a fix is found: no extras. Held upright,
        // facing north, 300 m south of the museum (rated 4, middle price).
        AugmentedRealityActivity ar = Robolectric.buildActivity(AugmentedRealityActivity.class,
                new Intent(app, AugmentedRealityActivity.class)).setup().get();
        ViewGroup subjects = ar.findViewById(R.id.arSubjectLL);
        waitFor(() -> subjects.getChildCount() > 0);
        ar.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0f, 9.81f, 0f}).build());
        ar.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[] {0f, 15f, -30f}).build());
        Location fix = new Location("gps");
        fix.setLatitude(-17.5385);
        fix.setLongitude(-149.5680);
        ar.onLocationChanged(-1, 0, fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View layout = ar.findViewById(R.id.arLayoutARL);
        layout.draw(new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888)));
        ArPointItem museum = ArPoiManager.getPoints().get(0);
        assertTrue("the museum is not in view", museum.onScreen);
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, museum.screenLocation.x, museum.screenLocation.y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, museum.screenLocation.x, museum.screenLocation.y, 0));
        View rating = ar.findViewById(R.id.arRatingBar);
        assertEquals("Pearl Museum", text(ar.getWindow().getDecorView(), R.id.poiNameTV));
        assertEquals("4.0", text(rating, R.id.ratingTV));
        assertEquals(View.VISIBLE, rating.findViewById(R.id.priceRange2IV).getVisibility());
    }

    @Test
    public void airportMapKeepsOneDepartureGate() {
        // Each gate set again, to another gate: only the new one stays on the map.
        MapViewActivity host = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        AirportOverlay airport = new AirportOverlay(host, SuggestionDao.getInstance(app), "ppt");
        AirportPoint[] gates = new AirportPoint[4];
        for (int i = 0; i < gates.length; i++) {
            gates[i] = new AirportPoint(-17.556, -149.611 + i / 1000.0);
            gates[i].id = i + 1;
        }
        airport.setGateDepArr(gates[0]);
        airport.setGateDepArr(gates[1]);
        assertEquals(1, markers(airport));
        airport.setGateArrDep(gates[2]);
        airport.setGateArrDep(gates[3]);
        assertEquals(2, markers(airport));
    }
}
