package com.velbevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.skobbler.ngx.search.SKSearchResult;
import com.tahiti.R;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.model.AppSection;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.ModalMessageDialog;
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
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.web.WebViewDialog2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Jobs that run through the shared base screens and settings: the nearby button's waiting dialog,
 * a notification's payload, a guest's link tile, the street search's map mode, the review
 * author's name, the currency converter's keypad and the settings footer. Each test starts the
 * launcher, which copies the guide database, and writes the guide rows that the download would
 * bring. The app's ExceptionReporter swallows exceptions, so they are recorded here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SplashStartTest.PlayServicesProviderInstaller.class, SharedJobsTest.Reported.class,
        SharedJobsTest.DeviceLocation.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.google.android.gms.location.LocationServices",
                "com.velbevik.tools.ExceptionReporter"})
public class SharedJobsTest {

    /** Records what the app reports instead of throwing. */
    @Implements(ExceptionReporter.class)
    public static class Reported {
        static final List<Throwable> errors = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void logException(Throwable e, boolean toLogFile) {
            errors.add(e);
        }
    }

    static TaskCompletionSource<Location> lastFix = new TaskCompletionSource<>();

    /** The device's fused location provider: its last fix comes when the test gives it. */
    @Implements(LocationServices.class)
    public static class DeviceLocation {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(DeviceLocation.class.getClassLoader(),
                    new Class<?>[] {FusedLocationProviderClient.class},
                    (proxy, method, args) -> "getLastLocation".equals(method.getName())
                            ? lastFix.getTask() : Tasks.forResult(null));
        }
    }

    @Before
    public void startApp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class),
                Robolectric.setupService(LocationService.class).onBind(intent));
        GuideContainerSplashScreenActivity splash = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
        for (int i = 0; i < 200 && shadowOf(splash).getNextStartedActivity() == null; i++) {
            settle(1);
        }
        // The guide the download would bring: selected, in a city paying in francs, with a hotel
        // link on its home screen and one restaurant.
        for (String table : new String[] {"ZGUIDE", "ZREGIONTYPE", "ZCITY", "ZCURRENCY", "ZANCILLARY", "ZGUIDESCREENITEM",
                "ZPOI", "ZREVIEW"}) {
            sql("DELETE FROM " + table);
        }
        sql("INSERT INTO ZGUIDE (ZIDMTRIP, ZISSELECTED, ZNAME, ZGUIDETYPE, ZSCREENITEMCONF) VALUES (?, ?, ?, ?, ?)", "1", "1", "Tahiti", "app", "2");
        sql("INSERT INTO ZREGIONTYPE (ZIDMTRIP, ZSKU) VALUES (?, ?)", "3", "city");
        sql("INSERT INTO ZCITY (ZIDMTRIP, ZGUIDE, ZREGIONTYPE, ZCURRENCY) VALUES (?, ?, ?, ?)", "5", "1", "3", "10");
        sql("INSERT INTO ZCURRENCY (ZIDMTRIP, ZNAME, ZSYMBOL, ZRATE) VALUES (?, ?, ?, ?)", "10", "XPF", "F", "119.3");
        sql("INSERT INTO ZCURRENCY (ZIDMTRIP, ZNAME, ZSYMBOL, ZRATE) VALUES (?, ?, ?, ?)", "11", "USD", "$", "1");
        sql("INSERT INTO ZANCILLARY (ZIDMTRIP, ZNAME, ZURL, ZISACTIVE, ZSYMBOL) VALUES (?, ?, ?, ?, ?)", "20", "Hotels",
                "https://book.example/stay?email=---user_email---&name=---user_firstname---+---user_lastname---&tel=---phone---", "1", "h");
        sql("INSERT INTO ZGUIDESCREENITEM (ZIDMTRIP, ZANCILLARY, ZSCREENITEMCONF, ZSECTION, ZPOSITION) VALUES (?, ?, ?, ?, ?)", "30", "20", "2", "1", "1");
        sql("INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZISACTIVE) VALUES (?, ?, ?, ?)", "101", "501", "Le Lotus", "1");
        Reported.errors.clear();
    }

    private static void sql(String statement, String... args) {
        SuggestionDao.getInstance(RuntimeEnvironment.getApplication()).execSqlNow(statement, args);
    }

    /** Background steps post back to the main thread. */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ten seconds for what a background step brings. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            settle(1);
        }
    }

    private static GuideActivity openGuideHome() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new Intent(app, GuideActivity.class)).setup().get();
        settle(20);
        Reported.errors.clear();
        return guide;
    }

    private static boolean isWaiting(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(WaitingDialog.class.toString()) != null;
    }

    private static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            Fragment found = type.isInstance(fragment) ? fragment : (Fragment) find(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return type.cast(found);
            }
        }
        return null;
    }

    /** Lays the list out on a phone-sized screen and taps the row showing the text. */
    private static void tapRow(RecyclerView list, String text) throws InterruptedException {
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            settle(1);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                list.getChildAt(i).performClick();
                settle(10);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void nearbyButtonWaitsForTheFixThenOpensNearby() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        lastFix = new TaskCompletionSource<>();
        GuideActivity guide = openGuideHome();

        guide.findViewById(R.id.nearByBtn).performClick();
        settle(5);
        assertTrue("no waiting dialog while the fix is sought", isWaiting(guide));

        Location fix = new Location("gps");
        fix.setLatitude(-17.535);
        fix.setLongitude(-149.569);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        lastFix.setResult(fix);
        waitFor(() -> !isWaiting(guide));
        settle(5);
        assertFalse(isWaiting(guide));
        assertNotNull(guide.getSupportFragmentManager().findFragmentByTag(NearbyPoiDialog.class.getName()));
        assertEquals(new ArrayList<Throwable>(), Reported.errors);
    }

    @Test
    public void notificationPayloadIsReadBackByTheVoyageScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The alarm as NotificationReceiver.scheduleNotifications sets it.
        String payload = new JSONObject().put("voyage_id", 7).put("action", "open_web_link")
                .put("action_item", "https://example.org/tour").toString();
        Intent alarm = new Intent(app, NotificationReceiver.class);
        alarm.setAction(app.getPackageName() + ".action.SCHEDULER");
        alarm.putExtra("TITLE_KEY", "Tahiti");
        alarm.putExtra("body_key", "Your tour starts soon");
        alarm.putExtra("NOTIFICATION_ID", 77);
        alarm.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppSettings.getInstance(app).getStringSimple(payload));
        new NotificationReceiver().onReceive(app, alarm);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(77);
        Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, tapped[tapped.length - 1]).setup().get();
        settle(5);
        DialogFragment dialog = (DialogFragment) voyage.getSupportFragmentManager().findFragmentByTag(ModalMessageDialog.class.toString());
        assertEquals("https://example.org/tour", dialog.getArguments().getString(BaseDialogFragment.KEY_DATA));

        Reported.errors.clear();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(5);
        assertEquals(new ArrayList<Throwable>(), Reported.errors);
    }

    @Test
    public void guestLinkTileOpensItsPage() throws InterruptedException {
        GuideActivity guide = openGuideHome();
        tapRow(guide.findViewById(R.id.recyclerViewList), "Hotels");
        waitFor(() -> find(guide.getSupportFragmentManager(), WebViewDialog2.class) != null);

        WebViewDialog2 page = find(guide.getSupportFragmentManager(), WebViewDialog2.class);
        assertNotNull("the tile opened nothing", page);
        assertEquals("https://book.example/stay?email=&name=+&tel=", page.getArguments().getString("url_web_view_key"));
        assertEquals(new ArrayList<Throwable>(), Reported.errors);
    }

    @Test
    public void streetResultOpensTheMapInStreetMode() throws Exception {
        MoreSearchPoiListActivity search = Robolectric.buildActivity(MoreSearchPoiListActivity.class).setup().get();
        settle(5);
        while (shadowOf(search).getNextStartedActivity() != null) {
            // drop what the screen started on its own
        }
        SKSearchResult street = new SKSearchResult();
        street.setId(42);
        search.onResultSelected(street, "rue");

        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), next.getComponent().getClassName());
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, next).setup().get();
        Field mode = MapViewActivity.class.getDeclaredField("mapMode");
        mode.setAccessible(true);
        assertEquals(AppSection.STREETS, mode.get(map));
        assertEquals(42, AppSettings.getStreetUserEntry(map));
    }

    @Test
    public void reviewAuthorNameComesBackInTheForm() throws InterruptedException {
        GuideActivity guide = openGuideHome();
        ReviewListDialog.showForPoi(guide.getSupportFragmentManager(), 101);
        settle(5);
        ReviewListFragment list = find(guide.getSupportFragmentManager(), ReviewListFragment.class);
        list.getView().findViewById(R.id.writeAReviewBtn).performClick();
        settle(10);
        View form = find(guide.getSupportFragmentManager(), RateReviewFragment.class).getView();
        ((RatingBarWithView) form.findViewById(R.id.ratingBarWV)).setRating(3);
        ((TextView) form.findViewById(R.id.nameET)).setText("Hina");
        ((TextView) form.findViewById(R.id.reviewET)).setText("Great fish, lagoon view.");

        form.findViewById(R.id.saveBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no waiting dialog while the review is saved", isWaiting(guide));
        // The form closes and the list follows with the user's review.
        View shown = list.getView();
        waitFor(() -> find(guide.getSupportFragmentManager(), RateReviewFragment.class) == null
                && shown.findViewById(R.id.onUserAlreadyRateOrReviewLL).isShown());
        assertFalse(isWaiting(guide));
        assertTrue(shown.findViewById(R.id.onUserAlreadyRateOrReviewLL).isShown());
        assertEquals("Great fish, lagoon view.", ((TextView) shown.findViewById(R.id.userReviewTV)).getText().toString());
        assertEquals("Hina", ((TextView) shown.findViewById(R.id.userNameTV)).getText().toString());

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
        MorePanelListActivity panel = Robolectric.buildActivity(MorePanelListActivity.class,
                shadowOf(guide).getNextStartedActivity()).setup().get();
        tapRow((RecyclerView) panel.getSupportFragmentManager().findFragmentByTag("MorePanelFragment").getView(),
                panel.getString(R.string.Currency_Converter));
        Reported.errors.clear();

        View keypad = find(panel.getSupportFragmentManager(), CurrencyConverterFragment.class).getView();
        keypad.findViewById(R.id.number1IV).performClick();
        keypad.findViewById(R.id.number2IV).performClick();
        keypad.findViewById(R.id.number5IV).performClick();
        assertEquals("125", ((TextView) keypad.findViewById(R.id.searchFieldTV)).getText().toString());
        assertEquals("14,912.50", ((TextView) keypad.findViewById(R.id.convertorResultTV)).getText().toString());
        assertEquals(new ArrayList<Throwable>(), Reported.errors);
    }

    @Test
    public void settingsFooterShowsTheVersion() throws InterruptedException {
        GuideIAMtripActivity guides = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
        settle(10);
        guides.findViewById(R.id.settingTv).performClick();
        settle(5);

        Fragment settings = guides.getSupportFragmentManager().findFragmentByTag(SettingsListDialog.class.toString());
        TextView footer = settings.getView().findViewById(R.id.poweredByMtripTV);
        assertTrue(footer.isShown());
        assertEquals("Powered by Tahiti (v1.0)", footer.getText().toString());
    }
}
