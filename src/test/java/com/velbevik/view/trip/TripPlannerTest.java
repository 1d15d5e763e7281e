package com.velbevik.view.trip;

import static com.velbevik.view.trip.SampleGuideApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tahiti.R;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.view.SplashStartTest;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.trip.TripListFragment2;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialog;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.trip.detail.CityAreaDialog;
import com.velbevik.view.trip.detail.FilteredCityAreaDialog;
import com.velbevik.view.trip.detail.PeriodTypeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;

/**
 * The trip planner on the sample guide, from the toolbar's My trip: the trip's dates are set
 * (arriving today), then places are added through the itinerary's menu and its lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SplashStartTest.PlayServicesProviderInstaller.class, SampleGuideApp.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class TripPlannerTest {

    private final SampleGuideApp app = new SampleGuideApp();
    /** The itinerary screen as My trip opens it. */
    private Intent itinerary;

    @Before
    public void setDatesFromMyTrip() throws Exception {
        GuideActivity guide = open(GuideActivity.class, app.start());
        while (shadowOf(guide).getNextStartedActivity() != null) {
            // the home's own start steps
        }
        guide.findViewById(R.id.myTripRL).performClick();
        MyTripActivity myTrip = open(MyTripActivity.class, next(guide));
        Calendar today = Calendar.getInstance();
        // The arrival picked in the date picker: today.
        ((TowDateFragment) myTrip.getSupportFragmentManager().findFragmentById(R.id.dateFragment))
                .onDateSelected(startOfDay(today), true);
        myTrip.findViewById(R.id.manualyAddPlaceLL).performClick();
        itinerary = next(myTrip);
        assertEquals(TripActivity.class.getName(), itinerary.getComponent().getClassName());
        Reported.errors.clear();
    }

    @After
    public void stop() throws ReflectiveOperationException {
        app.stop();
    }

    @Test
    public void itineraryListsAddedPlacesByDayAndEditDeletesOne() throws Exception {
        addFromList(add(openItinerary(), "Morning", "Sightseeing"), "Pearl Museum");
        addFromList(add(openItinerary(), "Afternoon", "Tours"), "Lagoon Boat Tour");

        TripActivity trip = openItinerary();
        RecyclerView day = layout(list(page(trip).getView()));
        assertTrue(texts(day), texts(day).matches("MORNING\\|.*Pearl Museum\\|.*AFTERNOON\\|.*Lagoon Boat Tour\\|.*"));
        assertEquals(0, deleteButtons(day));

        menu(trip, R.id.fabEditLL);
        // The pager rebuilds its days in edit mode.
        layoutWindow(trip);
        RecyclerView edited = layout(list(page(trip).getView()));
        assertTrue(page(trip).getArguments().getBoolean("isEditMode"));
        assertEquals(2, deleteButtons(edited));
        tapDelete(edited, "Pearl Museum");
        assertEquals(0, count("select count(*) from ZVISIT where ZPOI=1003"));
        assertEquals(1, count("select count(*) from ZVISIT where ZPOI=1004 and ZDAYNUMBER=1 and ZPERIODTYPE=2"));
        assertNoErrors();
    }

    @Test
    public void addListsPlacesOnMyWayAndNearTheAccommodation() throws Exception {
        addFromList(add(openItinerary(), "Morning", "Sightseeing"), "Pearl Museum");
        // The accommodation, from the itinerary's accommodation row, for the nights of the stay.
        TripActivity trip = openItinerary();
        page(trip).getView().findViewById(R.id.footerAccommodation).performClick();
        tapRow(dialogList(trip, FilteredCityAreaDialog.class), "Hotels");
        addFromList(next(trip), "Harbour View Hotel");
        assertEquals(3, count("select count(*) from ZVISIT join ZPERIODTYPE on ZPERIODTYPE.ZIDMTRIP=ZVISIT.ZPERIODTYPE"
                + " where ZPOI=1007 and ZISACCOMMODATION=1"));

        // In the afternoon, on the way from the morning's museum to the hotel: the places near
        // either that are not in the trip yet.
        Intent onMyWay = add(openItinerary(), "Afternoon", "On my way");
        assertEquals(GuideBrowserOnMyWayListActivity.class.getName(), onMyWay.getComponent().getClassName());
        String places = rows(open(GuideBrowserOnMyWayListActivity.class, onMyWay));
        for (String place : new String[] {"Lagoon Boat Tour", "Island Drive Tour", "Harbour Grill Lunch Offer"}) {
            assertTrue(places, places.contains(place + "|"));
        }
        assertFalse(places, places.contains("Pearl Museum|") || places.contains("Black Sand Beach|"));

        Intent near = add(openItinerary(), "Afternoon", "Near my accommodation");
        assertEquals(GuideBrowserNearAccomodationListActivity.class.getName(), near.getComponent().getClassName());
        places = rows(open(GuideBrowserNearAccomodationListActivity.class, near));
        assertTrue(places, places.contains("Harbour Grill Lunch Offer|") && places.contains("Pearl Museum|"));
        assertFalse(places, places.contains("Black Sand Beach|"));
        assertNoErrors();
    }

    @Test
    public void geniusPlansTheDaysAndSmartOrderShowsThem() throws Exception {
        TripActivity trip = openItinerary();
        while (shadowOf(trip).getNextStartedActivityForResult() != null) {
            // nothing started yet but the test's own steps
        }
        menu(trip, R.id.fabGeniusLL);
        Intent genius = null;
        for (int i = 0; i < 100 && genius == null; i++) {
            settle(1);
            genius = shadowOf(trip).getNextStartedActivity();
        }
        assertEquals(TripGeniusActivity.class.getName(), genius.getComponent().getClassName());
        TripGeniusActivity planner = open(TripGeniusActivity.class, genius);
        planner.findViewById(R.id.launchBtn).performClick();
        waitFor(planner::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(planner).getResultCode());
        // A place or two a day, on each day of the trip.
        assertEquals(4, count("select count(distinct ZDAYNUMBER) from ZVISIT"));

        trip = openItinerary();
        menu(trip, R.id.fabSmartOrderLL);
        Intent smartOrder = next(trip);
        assertEquals(TripActivitySwitchActivity.class.getName(), smartOrder.getComponent().getClassName());
        String planned = texts(open(TripActivitySwitchActivity.class, smartOrder).getWindow().getDecorView());
        // It lists the first day's planned places.
        try (Cursor visits = db().rawQuery("select ZNAME from ZVISIT join ZPOI on ZPOI.ZIDMTRIP=ZVISIT.ZPOI where ZDAYNUMBER=1", null)) {
            while (visits.moveToNext()) {
                assertTrue(planned, planned.contains(visits.getString(0) + "|"));
            }
        }
        assertNoErrors();
    }

    @Test
    public void settingKeepsARenameAndNewDates() throws Exception {
        TripActivity trip = openItinerary();
        menu(trip, R.id.fabSettingLL);
        TripSettingActivity setting = open(TripSettingActivity.class, next(trip));
        ((EditText) setting.findViewById(R.id.yourTripNameET)).setText("Tahiti honeymoon");
        TowDateFragment dates = (TowDateFragment) setting.getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        long departure = dates.getDepartureMillis() + 2 * 86400000L;
        // The departure picked in the date picker: two days later.
        dates.onDateSelected(departure, false);
        setting.findViewById(R.id.saveBtn).performClick();
        settle(10);
        // A trip with dates and no visit opens at its dates again.
        assertEquals(MyTripActivity.class.getName(), next(setting).getComponent().getClassName());
        try (Cursor saved = db().rawQuery("select ZNAME, ZENDDATE from ZTRIP where ZISMAIN=1", null)) {
            assertTrue(saved.moveToFirst());
            assertEquals("Tahiti honeymoon", saved.getString(0));
            assertEquals(com.velbevik.util.DateUtil.convertTimeZone(departure, false), saved.getLong(1));
        }
        assertNoErrors();
    }

    @Test
    public void reviewListShowsTheDaysPlacesAndDropsARatedOne() throws Exception {
        addFromList(add(openItinerary(), "Morning", "Sightseeing"), "Pearl Museum");
        addFromList(add(openItinerary(), "Afternoon", "Tours"), "Lagoon Boat Tour");
        // Tomorrow's beach is not one of today's activities.
        showDay(openItinerary(), 1);
        assertEquals(2, count("select ZCURRENTDAYNUMBER from ZTRIP where ZISMAIN=1"));
        addFromList(add(openItinerary(), "Morning", "Sightseeing"), "Black Sand Beach");
        // The traveller's agency reviews activities (the voyage download stops on empty keys).
        db().execSqlNow("insert into ZVOYAGE (ZIDMTRIP, ZNAME, ZISMAIN, ZGROUPID) values (7, 'Tahiti', 1, 5)", null);
        db().execSqlNow("insert into ZGROUPINFO (ZGROUPID, ZNAME, ZHAS_REVIEW_ACTIVITIES) values (5, 'Agency', 1)", null);

        Context context = RuntimeEnvironment.getApplication();
        new UserReviewReceiver().onReceive(context, new Intent(context, UserReviewReceiver.class)
                .setAction(context.getPackageName() + ".action.URR"));
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(146);
        assertNotNull("no review notification", notification);
        Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();
        UserReviewListActivity reviews = open(UserReviewListActivity.class, tapped[tapped.length - 1]);
        RecyclerView places = list(reviews.getWindow().getDecorView());
        waitFor(() -> places.getAdapter() != null && places.getAdapter().getItemCount() > 0);
        assertEquals("Lagoon Boat Tour||Pearl Museum||", texts(layout(places)));

        tapRow(places, "Pearl Museum");
        View rating = find(reviews.getSupportFragmentManager(), RateReviewDialog.class).getView();
        rating.findViewById(R.id.star4).performClick();
        ((EditText) rating.findViewById(R.id.reviewET)).setText("Lovely pearls");
        rating.findViewById(R.id.validateBtn).performClick();
        waitFor(() -> find(reviews.getSupportFragmentManager(), RateReviewDialog.class) == null);
        // The platform's job scheduler runs the review sync (action 455) that the dialog asked for.
        Robolectric.buildService(AppSyncIntentService.class).create().get().onHandleWork(new Intent().putExtra("action", 455));
        settle(20);
        assertEquals("Lagoon Boat Tour||", texts(layout(places)));
        assertEquals(1, count("select count(*) from ZUSERREVIEW where ZPOI=1003 and ZRATING=4"));
        assertNoErrors();
    }

    private static long startOfDay(Calendar day) {
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** The itinerary, once its day and its menu are loaded. */
    private TripActivity openItinerary() throws InterruptedException {
        TripActivity trip = open(TripActivity.class, itinerary);
        waitFor(() -> page(trip) != null && page(trip).getView().findViewById(R.id.mainFABLL).getVisibility() == View.VISIBLE);
        return trip;
    }

    private static TripListFragment2 page(FragmentActivity trip) {
        return find(trip.getSupportFragmentManager(), TripListFragment2.class);
    }

    /** Opens the itinerary's menu and taps the item. */
    private static void menu(TripActivity trip, int item) throws InterruptedException {
        View day = page(trip).getView();
        day.findViewById(R.id.fab).performClick();
        settle(2);
        day.findViewById(item).performClick();
        settle(10);
    }

    /** The menu's Add: a period, then a choice of the list; returns the screen it opens. */
    private static Intent add(TripActivity trip, String period, String choice) throws InterruptedException {
        menu(trip, R.id.fabAddLL);
        tapRow(dialogList(trip, PeriodTypeDialog.class), period);
        tapRow(dialogList(trip, CityAreaDialog.class), choice);
        return next(trip);
    }

    private static RecyclerView dialogList(FragmentActivity activity, Class<? extends DialogFragment> type) throws InterruptedException {
        DialogFragment[] dialog = new DialogFragment[1];
        waitFor(() -> (dialog[0] = find(activity.getSupportFragmentManager(), type)) != null);
        return list(dialog[0].requireDialog().getWindow().getDecorView());
    }

    /** Taps the add button of the place's row; an accommodation asks for the nights. */
    private static void addFromList(Intent browse, String place) throws InterruptedException {
        GuideBrowserListActivity list = open(GuideBrowserListActivity.class, browse);
        RecyclerView rows = list.findViewById(R.id.recyclerViewList);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        layout(rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(place + "|")) {
                rows.getChildAt(i).findViewById(R.id.addToPoiListTB).performClick();
                settle(10);
            }
        }
        DateSelectionDialog nights = find(list.getSupportFragmentManager(), DateSelectionDialog.class);
        if (nights != null) {
            ((AlertDialog) nights.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(10);
        }
        assertTrue(place + " was not added", count("select count(*) from ZVISIT join ZPOI on ZPOI.ZIDMTRIP=ZVISIT.ZPOI where ZPOI.ZNAME='"
                + place + "'") > 0);
    }

    private static String rows(FragmentActivity screen) throws InterruptedException {
        RecyclerView rows = screen.findViewById(R.id.recyclerViewList);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        return texts(layout(rows));
    }

    private static int deleteButtons(RecyclerView day) {
        int shown = 0;
        for (int i = 0; i < day.getChildCount(); i++) {
            View delete = day.getChildAt(i).findViewById(R.id.deleteVisitBtn);
            shown += delete != null && delete.isShown() ? 1 : 0;
        }
        return shown;
    }

    private static void tapDelete(RecyclerView day, String place) throws InterruptedException {
        for (int i = 0; i < day.getChildCount(); i++) {
            if (texts(day.getChildAt(i)).contains(place + "|")) {
                day.getChildAt(i).findViewById(R.id.deleteVisitBtn).performClick();
                settle(20);
                return;
            }
        }
        throw new AssertionError("no row shows " + place);
    }

    /** Taps the day's tab; the pager scrolls to it, frame by frame. */
    private static void showDay(TripActivity trip, int index) throws InterruptedException {
        layoutWindow(trip);
        ((TabLayout) trip.findViewById(R.id.tabs)).getTabAt(index).select();
        ViewPager days = trip.findViewById(R.id.viewpager);
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            days.computeScroll();
        }
        settle(10);
    }

    private static void layoutWindow(FragmentActivity activity) throws InterruptedException {
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        settle(20);
    }

    private static SuggestionDao db() {
        return SuggestionDao.getInstance(RuntimeEnvironment.getApplication());
    }

    private static int count(String sql) {
        try (Cursor cursor = db().rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
