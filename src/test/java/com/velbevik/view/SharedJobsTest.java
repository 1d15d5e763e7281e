/*
 * Drives Robolectric activities of the guide app through shared screens and checks what they show
 * or store. Before each test the launcher runs and the guide tables are cleared and refilled with
 * one selected guide, its city, two currencies, a link tile and one place. The error list kept by
 * AppStart.Reported is then emptied, so each test's final assertion sees only the errors its own
 * steps raised. The fused location provider is replaced by a proxy whose last fix is the static
 * lastFix task, so a test decides when the device's position arrives and where it is. Helpers open
 * the guide home and step the main looper one task at a time to catch the waiting dialog while it
 * shows.
 */
package com.velbevik.view;

import static com.velbevik.AppStart.find;
import static com.velbevik.AppStart.launch;
import static com.velbevik.AppStart.layout;
import static com.velbevik.AppStart.loaded;
import static com.velbevik.AppStart.next;
import static com.velbevik.AppStart.row;
import static com.velbevik.AppStart.settle;
import static com.velbevik.AppStart.sql;
import static com.velbevik.AppStart.texts;
import static com.velbevik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.skobbler.ngx.search.SKSearchResult;
import com.tahiti.R;
import com.velbevik.AppStart;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.model.AppSection;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.component.TouchInterceptor;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.dialog.RateAppDialog;
import com.velbevik.view.fragment.nearby.NearbyPoiDialog;
import com.velbevik.view.fragment.review.RateReviewFragment;
import com.velbevik.view.fragment.review.ReviewListDialog;
import com.velbevik.view.fragment.review.ReviewListFragment;
import com.velbevik.view.fragment.setting.CurrencyConverterFragment;
import com.velbevik.view.fragment.setting.SettingsListDialog;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.web.BaseWebViewDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Jobs that run through the shared base screens and settings: the nearby button's waiting dialog,
 * and the places around me, a guest's link tile, the street search's map mode, the review author's
 * name, the currency converter's keypad, the rate prompt and the settings footer. Each test starts
 * the launcher, which copies the guide database, and writes the guide rows that the download would
 * bring.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class, SharedJobsTest.DeviceLocation.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.google.android.gms.location.LocationServices",
                "com.velbevik.tools.ExceptionReporter"})
public class SharedJobsTest {

    // Read by the proxy each time getLastLocation is called. A test that needs a fix puts a fresh
    // source here before pressing the button, so the task stays pending until that test calls
    // setResult. A task source's result can be set only once.
    static TaskCompletionSource<Location> lastFix = new TaskCompletionSource<>();

    /** The device's fused location provider: its last fix comes when the test gives it. */
    @Implements(LocationServices.class)
    public static class DeviceLocation {
        /**
         * Robolectric runs this in place of LocationServices' own method. Each call builds a new
         * proxy, but the handler reads lastFix when getLastLocation is called, not when the proxy
         * is made. Every other method of the client answers with a task that has already completed
         * with null.
         */
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(DeviceLocation.class.getClassLoader(),
                    new Class<?>[] {FusedLocationProviderClient.class},
                    (proxy, method, args) -> "getLastLocation".equals(method.getName())
                            ? lastFix.getTask() : Tasks.forResult(null));
        }
    }

    @Rule
    public final AppStart start = new AppStart();

    @Before
    public void startApp() throws InterruptedException {
        // Runs before the table writes below, since those write into the database that the
        // launcher's start puts in place.
        launch();
        // The guide the download would bring: selected, in a city paying in francs, with a hotel
        // link on its home screen and one restaurant.
        for (String table : new String[] {"ZGUIDE", "ZREGIONTYPE", "ZCITY", "ZCURRENCY", "ZANCILLARY", "ZGUIDESCREENITEM",
                "ZPOI", "ZREVIEW"}) {
            // Each listed table is emptied first, so the rows written below are the only ones the
            // screens find, whatever the copied database held. ZSUBJECT is not in the list, so a
            // test that inserts into it adds to whatever rows are already there.
            sql("DELETE FROM " + table);
        }
        // Guide 1 is marked selected and carries ZSCREENITEMCONF 2. The screen items written below
        // carry the same value in that column.
        sql("INSERT INTO ZGUIDE (ZIDMTRIP, ZISSELECTED, ZNAME, ZGUIDETYPE, ZSCREENITEMCONF) VALUES (?, ?, ?, ?, ?)", "1", "1", "Tahiti", "app", "2");
        sql("INSERT INTO ZREGIONTYPE (ZIDMTRIP, ZSKU) VALUES (?, ?)", "3", "city");
        // City 5 belongs to guide 1, has region type 3 (sku "city") and points through ZCURRENCY
        // at row 10, the XPF currency written next.
        sql("INSERT INTO ZCITY (ZIDMTRIP, ZGUIDE, ZREGIONTYPE, ZCURRENCY) VALUES (?, ?, ?, ?)", "5", "1", "3", "10");
        // The converter test depends on this rate of 119.3, set against the 1 stored for USD.
        sql("INSERT INTO ZCURRENCY (ZIDMTRIP, ZNAME, ZSYMBOL, ZRATE) VALUES (?, ?, ?, ?)", "10", "XPF", "F", "119.3");
        sql("INSERT INTO ZCURRENCY (ZIDMTRIP, ZNAME, ZSYMBOL, ZRATE) VALUES (?, ?, ?, ?)", "11", "USD", "$", "1");
        // Ancillary 20 is the active Hotels link. Its ZURL holds ---...--- placeholders for the
        // user's email, first name, last name and phone, and the screen item below points at this
        // row by its ZIDMTRIP.
        sql("INSERT INTO ZANCILLARY (ZIDMTRIP, ZNAME, ZURL, ZISACTIVE, ZSYMBOL) VALUES (?, ?, ?, ?, ?)", "20", "Hotels",
                "https://book.example/stay?email=---user_email---&name=---user_firstname---+---user_lastname---&tel=---phone---", "1", "h");
        // Screen item 30 puts ancillary 20 at section 1, position 1 of configuration 2. The link
        // test looks for this tile by its text, Hotels.
        sql("INSERT INTO ZGUIDESCREENITEM (ZIDMTRIP, ZANCILLARY, ZSCREENITEMCONF, ZSECTION, ZPOSITION) VALUES (?, ?, ?, ?, ?)", "30", "20", "2", "1", "1");
        // Z_PK 101 is the row key: the nearby test updates the place by it and the review test
        // passes it to showForPoi. ZIDMTRIP 501 is a separate id.
        sql("INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZISACTIVE) VALUES (?, ?, ?, ?)", "101", "501", "Le Lotus", "1");
        // Cleared after the writes, so errors reported during launch and setup do not count
        // against any test.
        AppStart.Reported.errors.clear();
    }

    // Builds the guide home through its whole lifecycle from a plain intent, then lets pending
    // work run with settle. It clears the reported errors last, so callers assert only on errors
    // raised by the steps that come after it.
    private static GuideActivity openGuideHome() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new Intent(app, GuideActivity.class)).setup().get();
        settle(20);
        AppStart.Reported.errors.clear();
        return guide;
    }

    // The dialog is looked up by the tag WaitingDialog.class.toString(), which begins with "class
    // ". A lookup by getName would not find it.
    private static boolean isWaiting(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(WaitingDialog.class.toString()) != null;
    }

    /**
     * Runs the main thread's tasks one by one until the waiting dialog shows or none is left: it
     * shows from a task's start until the task's background step posts its result.
     */
    private static boolean showsWaiting(FragmentActivity activity) {
        // Idling the whole looper could run the task that dismisses the dialog in the same pass,
        // so the dialog would never be seen. Instead one task runs at a time and the check repeats
        // after each. If the queue empties and the dialog never appeared, the result is false.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!isWaiting(activity) && !main.isIdle()) {
            main.runOneTask();
        }
        return isWaiting(activity);
    }

    @Test
    public void nearbyButtonWaitsForTheFixThenOpensNearby() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions and the high-accuracy location mode are set before the home
        // opens, so they are already in place when the nearby button is pressed.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // A fresh source, so the fix stays pending through the click and the first settle. The
        // waiting dialog is asserted in that gap.
        lastFix = new TaskCompletionSource<>();
        // The restaurant is a sight of the home's subject tile, next to the fix; a beach of it is across the island.
        sql("INSERT INTO ZSUBJECT (ZIDMTRIP, ZNAME, ZTYPE, ZISACTIVE, ZSYMBOL) VALUES (?, ?, ?, ?, ?)", "40", "Sights", "general", "1", "s");
        sql("INSERT INTO ZGUIDESCREENITEM (ZIDMTRIP, ZSUBJECT, ZSCREENITEMCONF, ZSECTION, ZPOSITION) VALUES (?, ?, ?, ?, ?)", "31", "40", "2", "1", "2");
        // Le Lotus sits 0.001° of latitude and 0.001° of longitude from the fix set below, about
        // 150 m away. Teahupoo Beach lies 0.312° south and 0.302° east of the fix, about 47 km
        // away. So only the first should count as near.
        sql("UPDATE ZPOI SET ZCITY = 5, ZSUBJECT = 40, ZLATITUDE = -17.536, ZLONGITUDE = -149.568 WHERE Z_PK = 101");
        sql("INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZISACTIVE, ZCITY, ZSUBJECT, ZLATITUDE, ZLONGITUDE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                "102", "502", "Teahupoo Beach", "1", "5", "40", "-17.847", "-149.267");
        GuideActivity guide = openGuideHome();

        guide.findViewById(R.id.nearByBtn).performClick();
        // settle runs the queued work while the location task is still incomplete, so the waiting
        // dialog has to be showing at this point.
        settle(5);
        assertTrue("no waiting dialog while the fix is sought", isWaiting(guide));

        Location fix = new Location("gps");
        fix.setLatitude(-17.535);
        fix.setLongitude(-149.569);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Completing the task hands the fix to whatever listener the button attached. The dialog
        // is then waited out before the nearby dialog is looked up.
        lastFix.setResult(fix);
        waitFor(() -> !isWaiting(guide));
        settle(5);
        assertFalse(isWaiting(guide));
        // NearbyPoiDialog is tagged by its class's getName, unlike the waiting dialog's toString
        // tag.
        Fragment nearby = guide.getSupportFragmentManager().findFragmentByTag(NearbyPoiDialog.class.getName());
        assertNotNull(nearby);
        // Around me lists the places near the fix.
        ViewPager pages = nearby.getView().findViewById(R.id.viewpager);
        // The pager's adapter and the RecyclerView on its page come up after the dialog opens, so
        // the test waits for both before reading the rows.
        waitFor(() -> pages.getAdapter() != null && find(pages, RecyclerView.class) != null);
        String places = texts(layout(loaded(find(pages, RecyclerView.class))));
        // texts ends each shown text with "|", so "Le Lotus|" matches the name as a whole field
        // rather than as part of a longer text.
        assertTrue(places, places.contains("Le Lotus|"));
        assertFalse(places, places.contains("Teahupoo"));
        // Compared with an empty list, so any error reported during the flow fails the test, and
        // the failure message lists the errors.
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void guestLinkTileOpensItsPage() throws InterruptedException {
        GuideActivity guide = openGuideHome();
        // row finds the tile by its text. The page opens some time after the click, so the test
        // settles and then waits for the dialog.
        row(guide.findViewById(R.id.recyclerViewList), "Hotels").performClick();
        settle(10);
        waitFor(() -> find(guide.getSupportFragmentManager(), BaseWebViewDialog.class) != null);

        BaseWebViewDialog page = find(guide.getSupportFragmentManager(), BaseWebViewDialog.class);
        assertNotNull("the tile opened nothing", page);
        // No user data is stored, so each placeholder becomes an empty string. The "+" between
        // first and last name stays, which gives email=&name=+&tel=.
        assertEquals("https://book.example/stay?email=&name=+&tel=", page.getArguments().getString("url_web_view_key"));
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void streetResultOpensTheMapInStreetMode() throws Exception {
        // The search screen is built on its own, with no guide home before it.
        MoreSearchPoiListActivity search = Robolectric.buildActivity(MoreSearchPoiListActivity.class).setup().get();
        settle(5);
        SKSearchResult street = new SKSearchResult();
        street.setId(42);
        // Picking the result is expected to start MapViewActivity. next hands back that started
        // intent, since Robolectric records started activities without running them.
        search.onResultSelected(street, "rue");

        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, next(MapViewActivity.class)).setup().get();
        // mapMode is private, so it is read by reflection. The test also checks that the result's
        // id 42 was saved in the settings as the street entry.
        Field mode = MapViewActivity.class.getDeclaredField("mapMode");
        mode.setAccessible(true);
        assertEquals(AppSection.STREETS, mode.get(map));
        assertEquals(42, AppSettings.getStreetUserEntry(map));
    }

    @Test
    public void reviewAuthorNameComesBackInTheForm() throws InterruptedException {
        GuideActivity guide = openGuideHome();
        // 101 is the place's Z_PK from setup.
        ReviewListDialog.showForPoi(guide.getSupportFragmentManager(), 101);
        settle(5);
        ReviewListFragment list = find(guide.getSupportFragmentManager(), ReviewListFragment.class);
        list.getView().findViewById(R.id.writeAReviewBtn).performClick();
        settle(10);
        View form = find(guide.getSupportFragmentManager(), RateReviewFragment.class).getView();
        ((RatingBarWithView) form.findViewById(R.id.ratingBarWV)).setRating(3);
        ((TextView) form.findViewById(R.id.nameET)).setText("Hina");
        ((TextView) form.findViewById(R.id.reviewET)).setText("Great fish, lagoon view.");

        // Checked right after the click, while the save's background step has not yet posted its
        // result.
        form.findViewById(R.id.saveBtn).performClick();
        assertTrue("no waiting dialog while the review is saved", showsWaiting(guide));
        // The form closes and the list follows with the user's review.
        View shown = list.getView();
        waitFor(() -> find(guide.getSupportFragmentManager(), RateReviewFragment.class) == null
                && shown.findViewById(R.id.onUserAlreadyRateOrReviewLL).isShown());
        assertFalse(isWaiting(guide));
        assertTrue(shown.findViewById(R.id.onUserAlreadyRateOrReviewLL).isShown());
        assertEquals("Great fish, lagoon view.", ((TextView) shown.findViewById(R.id.userReviewTV)).getText().toString());
        assertEquals("Hina", ((TextView) shown.findViewById(R.id.userNameTV)).getText().toString());

        // Editing reopens the form, which should again hold the name saved with the review.
        shown.findViewById(R.id.editReviewBtn).performClick();
        settle(10);
        form = find(guide.getSupportFragmentManager(), RateReviewFragment.class).getView();
        assertEquals("Hina", ((TextView) form.findViewById(R.id.nameET)).getText().toString());
    }

    @Test
    public void converterConverts125() throws InterruptedException {
        GuideActivity guide = openGuideHome();
        guide.findViewById(R.id.moreRL).performClick();
        settle(5);
        // The More click only records an intent, so the panel is built from the intent that next
        // hands back.
        MorePanelListActivity panel = Robolectric.buildActivity(MorePanelListActivity.class, next(MorePanelListActivity.class)).setup().get();
        row(panel.getSupportFragmentManager().findFragmentByTag("MorePanelFragment").getView(), panel.getString(R.string.Currency_Converter)).performClick();
        settle(10);
        // Errors reported while opening the panel and the converter are dropped, so the final
        // assertion covers only the keypad presses.
        AppStart.Reported.errors.clear();

        View keypad = find(panel.getSupportFragmentManager(), CurrencyConverterFragment.class).getView();
        keypad.findViewById(R.id.number1IV).performClick();
        keypad.findViewById(R.id.number2IV).performClick();
        keypad.findViewById(R.id.number5IV).performClick();
        // The digit buttons share one parent, which shows 1 to 9, then the point, 0 and C, in that
        // order.
        assertEquals("1|2|3|4|5|6|7|8|9|.|0|C|", texts((View) keypad.findViewById(R.id.number1IV).getParent()));
        assertEquals("125", ((TextView) keypad.findViewById(R.id.searchFieldTV)).getText().toString());
        // 125 × 119.3 = 14,912.5, shown with a thousands separator and two decimals. 119.3 is
        // ZRATE of the XPF row that city 5 points at.
        assertEquals("14,912.50", ((TextView) keypad.findViewById(R.id.convertorResultTV)).getText().toString());
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void ratePromptShowsItsChoices() throws InterruptedException {
        // A user of this version who has opened the guide home 81 times.
        Application app = RuntimeEnvironment.getApplication();
        // The version is set to the installed version name and COUNTER to 81 before the home
        // opens, so the home's start reads these values.
        AppSettings.getInstance(app).putString("KY_AND_VERSION", CommonUtils.getVersionName(app));
        AppSettings.getInstance(app).putInt("COUNTER", 81);
        GuideActivity guide = openGuideHome();
        // The home's resume asks the sync (action 6) with these flags.
        Robolectric.setupService(AppSyncIntentService.class).onHandleWork(new Intent().putExtra("action", 6)
                .putExtra("action3", true).putExtra("action6", true).putExtra("action7", true));
        waitFor(() -> guide.getSupportFragmentManager().findFragmentByTag(RateAppDialog.class.toString()) != null);

        Fragment prompt = guide.getSupportFragmentManager().findFragmentByTag(RateAppDialog.class.toString());
        assertNotNull("no rate prompt", prompt);
        // The prompt's three choices, each text followed by "|".
        assertEquals("Rate it|Later|Don't ask again|", texts(prompt.getView()));
    }

    @Test
    public void settingsFooterShowsTheVersion() throws InterruptedException {
        // The guides screen is built without an intent. Its settings button shows
        // SettingsListDialog, which is found by its class's toString tag.
        GuideIAMtripActivity guides = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
        settle(10);
        guides.findViewById(R.id.settingTv).performClick();
        settle(5);

        Fragment settings = guides.getSupportFragmentManager().findFragmentByTag(SettingsListDialog.class.toString());
        TextView footer = settings.getView().findViewById(R.id.poweredByMtripTV);
        assertTrue(footer.isShown());
        // The footer joins the app's name with its version name in parentheses.
        assertEquals("Powered by Tahiti (v1.0)", footer.getText().toString());
    }

    /** Rows of text, each with its own id; the list's drag swaps two of them. */
    static class Rows extends BaseAdapter implements TouchInterceptor.SwappableListAdapter {
        /**
         * A mutable copy of the given texts, so swapItems can reorder it. The test reads this list
         * directly after the drag.
         */
        final ArrayList<String> items;
        Rows(String... items) { this.items = new ArrayList<>(Arrays.asList(items)); }
        public void swapItems(int positionOne, int positionTwo) {
            Collections.swap(items, positionOne, positionTwo);
            notifyDataSetChanged();
        }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        /**
         * Ids come from each text's hash, so an id follows its text when rows swap. A position
         * outside 0 to size-1 gives -1.
         */
        @Override public long getItemId(int position) { return position < 0 || position >= items.size() ? -1 : items.get(position).hashCode(); }
        /**
         * Declared stable because each id belongs to a text, not to a position.
         */
        @Override public boolean hasStableIds() { return true; }
        @Override public View getView(int position, View row, ViewGroup parent) {
            // Reuses the recycled row when one is given. Each row is 100 px high, and the drag's y
            // coordinates in the test rely on that height.
            TextView text = row != null ? (TextView) row : new TextView(parent.getContext());
            text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            text.setText(items.get(position));
            return text;
        }
    }

    @Test
    public void draggedRowTakesItsNeighboursPlace() throws InterruptedException {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The list is built in code with no attribute set, then filled with three rows and made
        // the activity's content.
        TouchInterceptor list = new TouchInterceptor(host, null);
        Rows rows = new Rows("Day 1", "Day 2", "Day 3");
        list.setAdapter(rows);
        host.setContentView(list);
        settle(2);
        // A long press on the first row, a drag past the second row's top, and the finger lifts.
        long down = SystemClock.uptimeMillis();
        // With rows 100 px high, y=50 is the middle of the first row. y=180 lies inside the second
        // row (100 to 200), past its top at 100.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Idling one second of the main looper's clock lets the platform's long-press timeout pass
        // before the move, so the press counts as long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, 180, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 180, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle(2);

        // Both the adapter's list and the rows on screen show exactly one swap, of the first two
        // rows.
        assertEquals(Arrays.asList("Day 2", "Day 1", "Day 3"), rows.items);
        assertEquals("Day 2|Day 1|Day 3|", texts(list));
    }
}
