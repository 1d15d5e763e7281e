/*
 * Robolectric tests that drive the trip planner of a served sample guide through its screens, then
 * check what the screens show and what lands in the database. Setup opens the guide home, goes
 * through My trip, sets the arrival to today and keeps the itinerary's intent. Each test reopens
 * the itinerary from that intent whenever it needs a fresh view, so every check reads state back
 * from the database rather than from an earlier screen. Helpers wrap taps, dialogs, drags and
 * layouts, while count and AppStart.rows query the database directly. Most tests end by asserting
 * that nothing besides Glide image errors was reported.
 */
package com.velbevik.view.trip;

import static com.velbevik.AppStart.SAMPLE_GUIDE;
import static com.velbevik.AppStart.find;
import static com.velbevik.AppStart.install;
import static com.velbevik.AppStart.layout;
import static com.velbevik.AppStart.loaded;
import static com.velbevik.AppStart.next;
import static com.velbevik.AppStart.row;
import static com.velbevik.AppStart.settle;
import static com.velbevik.AppStart.texts;
import static com.velbevik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.squareup.timessquare.CalendarCellView;
import com.bumptech.glide.load.engine.GlideException;
import com.tahiti.R;
import com.velbevik.AppStart;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.calendar.TripDateFragment;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.fragment.dialog.DateRangePickerDialog;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.poi2.BasePoiPagerFragment;
import com.velbevik.view.fragment.trip.TripDayListFragment;
import com.velbevik.view.fragment.trip.visitswitch.VisitSwitchListFragment;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialog;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.trip.detail.CityAreaDialog;
import com.velbevik.view.trip.detail.FilteredCityAreaDialog;
import com.velbevik.view.trip.detail.PeriodTypeDialog;
import com.velbevik.view.trip.detail.SwitchDayDialog;
import com.velbevik.view.trip.detail.SwitchOrderDialog;
import com.velbevik.view.trip.detail.SwitchPoiDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The trip planner on the sample guide, from the toolbar's My trip: the trip's dates are set
 * (arriving today), then places are added through the itinerary's menu and its lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class TripPlannerTest {

    @Rule
    public final AppStart start = new AppStart();
    /** The guide home and the itinerary screen, as the launcher and My trip open them. */
    private Intent home;
    // Set once in setup and reused by every openItinerary call; each use builds a new TripActivity
    // from it.
    private Intent itinerary;
    /** The first day's places, each as its period, its order in it and its name. */
    private static final String DAY_ONE = "select ZVISIT.ZPERIODTYPE, ZORDERINPERIOD, ZPOI.ZNAME from ZVISIT join ZPOI on ZPOI.ZIDMTRIP=ZVISIT.ZPOI"
            + " join ZPERIODTYPE on ZPERIODTYPE.ZIDMTRIP=ZVISIT.ZPERIODTYPE where ZDAYNUMBER=1 and ZISACCOMMODATION=0 order by 1, 2";

    // Runs before each test, so every test starts from a trip whose arrival is today and from the
    // itinerary screen that My trip's manual add leads to.
    @Before
    public void setDatesFromMyTrip() throws Exception {
        start.serve(SAMPLE_GUIDE);
        install();
        // The intent from this second install call is the one kept as the guide home, which
        // addFromPage reopens.
        home = install();
        GuideActivity guide = open(GuideActivity.class, home);
        // getNextStartedActivity removes the intent it returns, so the empty loop drains every
        // activity the home started on its own; later next calls then see only what the following
        // taps start.
        while (shadowOf(guide).getNextStartedActivity() != null) {
            // the home's own start steps
        }
        guide.findViewById(R.id.myTripRL).performClick();
        MyTripActivity myTrip = open(MyTripActivity.class, next(MyTripActivity.class));
        Calendar today = Calendar.getInstance();
        // The arrival picked in the date picker: today.
        ((TowDateFragment) myTrip.getSupportFragmentManager().findFragmentById(R.id.dateFragment))
                .onDateSelected(startOfDay(today), true);
        // Tapped after the arrival is set, so the kept itinerary intent belongs to a trip that
        // already has its dates.
        myTrip.findViewById(R.id.manualyAddPlaceLL).performClick();
        itinerary = next(TripActivity.class);
        // Errors reported while the home and My trip start are dropped here, so each test's final
        // Reported check covers only its own steps.
        AppStart.Reported.errors.clear();
    }

    @Test
    public void itineraryListsAddedPlacesByDayAndEditDeletesOne() throws Exception {
        // Positions 0 and 1 pick the first and second period in the add dialog, which the list
        // below shows as MORNING and AFTERNOON.
        addFromPage("Sightseeing", "Pearl Museum", 0);
        addFromPage("Tours", "Lagoon Boat Tour", 1);

        TripActivity trip = openItinerary();
        // The shown day's list is laid out first so that its rows exist as child views before
        // their texts are read.
        RecyclerView day = layout(find(page(trip).getView(), RecyclerView.class));
        // The pattern requires both period headers with each place after its own header, in this
        // order; the texts are passed as the message so a failure shows them.
        assertTrue(texts(day), texts(day).matches("MORNING\\|.*Pearl Museum\\|.*AFTERNOON\\|.*Lagoon Boat Tour\\|.*"));
        // Outside edit mode no row shows its delete button.
        assertEquals(0, deleteButtons(day));

        menu(trip, R.id.fabEditLL);
        // The pager rebuilds its days in edit mode.
        layoutWindow(trip);
        RecyclerView edited = layout(find(page(trip).getView(), RecyclerView.class));
        // The edit-mode flag travels in the day page's arguments, which is how the rebuilt page
        // knows to show delete buttons.
        assertTrue(page(trip).getArguments().getBoolean("isEditMode"));
        assertEquals(2, deleteButtons(edited));
        // Only the deleted museum's visits go; the tour must keep its day and period.
        tapDelete(edited, "Pearl Museum");
        assertEquals(0, count("select count(*) from ZVISIT where ZPOI=1003"));
        assertEquals(1, count("select count(*) from ZVISIT where ZPOI=1004 and ZDAYNUMBER=1 and ZPERIODTYPE=2"));
        // Of the pictures, the sample guide brings only some.
        assertEquals(List.of(), AppStart.Reported.besides(GlideException.class));
    }

    @Test
    public void addListsPlacesOnMyWayAndNearTheAccommodation() throws Exception {
        // The Sightseeing list opened here is the one addFromList then takes through next.
        add(openItinerary(), "Morning", "Sightseeing");
        addFromList("Pearl Museum");
        // The accommodation, from the itinerary's accommodation row, for the nights of the stay.
        TripActivity trip = openItinerary();
        // The footer opens the filtered area dialog, whose Hotels row leads to the hotels list.
        page(trip).getView().findViewById(R.id.footerAccommodation).performClick();
        tapRow(dialogList(trip, FilteredCityAreaDialog.class), "Hotels");
        addFromList("Harbour View Hotel");
        // Three rows for the one hotel: one accommodation visit for each night of the stay that
        // the nights dialog accepted as proposed.
        assertEquals(3, count("select count(*) from ZVISIT join ZPERIODTYPE on ZPERIODTYPE.ZIDMTRIP=ZVISIT.ZPERIODTYPE"
                + " where ZPOI=1007 and ZISACCOMMODATION=1"));

        // In the afternoon, on the way from the morning's museum to the hotel: the places near
        // either that are not in the trip yet.
        add(openItinerary(), "Afternoon", "On my way");
        // rows returns the list's texts, each followed by "|", which is why the checks below
        // append it to the names.
        String places = rows(open(GuideBrowserOnMyWayListActivity.class, next(GuideBrowserOnMyWayListActivity.class)));
        // Each of the three must be listed; the whole list text is the failure message.
        for (String place : new String[] {"Lagoon Boat Tour", "Island Drive Tour", "Harbour Grill Lunch Offer"}) {
            assertTrue(places, places.contains(place + "|"));
        }
        // The museum is already in the trip, and the beach is expected to be out of reach of both
        // ends of the way.
        assertFalse(places, places.contains("Pearl Museum|") || places.contains("Black Sand Beach|"));

        add(openItinerary(), "Afternoon", "Near my accommodation");
        places = rows(open(GuideBrowserNearAccomodationListActivity.class, next(GuideBrowserNearAccomodationListActivity.class)));
        // Unlike the on-my-way list, this one shows the museum although it is already in the trip.
        assertTrue(places, places.contains("Harbour Grill Lunch Offer|") && places.contains("Pearl Museum|"));
        assertFalse(places, places.contains("Black Sand Beach|"));
        assertEquals(List.of(), AppStart.Reported.besides(GlideException.class));
    }

    @Test
    public void geniusPlansTheDaysAndSmartOrderRearrangesThem() throws Exception {
        // The hotel of the stay, from which the genius and Smart order's Order plan each day.
        TripActivity trip = openItinerary();
        page(trip).getView().findViewById(R.id.footerAccommodation).performClick();
        tapRow(dialogList(trip, FilteredCityAreaDialog.class), "Hotels");
        addFromList("Harbour View Hotel");
        trip = openItinerary();
        menu(trip, R.id.fabGeniusLL);
        TripGeniusActivity planner = open(TripGeniusActivity.class, next(TripGeniusActivity.class));
        // Each category's slider, one under the other, is slid to its start.
        layoutWindow(planner);
        // Four category rows are expected, the first of them the beaches, which the second
        // planning pass below relies on.
        ViewGroup categories = planner.findViewById(R.id.categoriesPrefLV);
        assertEquals(4, categories.getChildCount());
        for (int i = 0; i < categories.getChildCount(); i++) {
            SeekBar slider = categories.getChildAt(i).findViewById(R.id.itemSB);
            // Dragging left by the slider's full width from its middle overshoots its left end, so
            // the progress clamps to 0 whatever the slider's length.
            drag(slider, -slider.getWidth(), 0);
            assertEquals(texts(categories.getChildAt(i)), 0, slider.getProgress());
        }
        // Launch runs the plan; waitFor holds until the planner finishes itself, and RESULT_OK
        // shows that the plan was accepted.
        planner.findViewById(R.id.launchBtn).performClick();
        waitFor(planner::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(planner).getResultCode());
        // Two places a day near the hotel: the guide's six places fill the three days of the stay.
        assertEquals(3, count("select count(distinct ZDAYNUMBER) from ZVISIT"));
        assertEquals("1 1 Pearl Museum\n2 1 Black Sand Beach", AppStart.rows(DAY_ONE));
        // At their start the sliders count as 1.0: each category has time for one place first.
        assertEquals("1 1 Lagoon Boat Tour\n2 1 Harbour Grill Lunch Offer", AppStart.rows(DAY_ONE.replace("ZDAYNUMBER=1", "ZDAYNUMBER=2")));
        // The beaches' slider, slid to its end, gives them time for both beaches in the plan's
        // first pass, so the second one comes forward from the third day to the second.
        trip = openItinerary();
        menu(trip, R.id.fabGeniusLL);
        planner = open(TripGeniusActivity.class, next(TripGeniusActivity.class));
        layoutWindow(planner);
        // The row is taken by position 0, so the beaches' row must stay first in the list for this
        // part to hold.
        View beaches = ((ViewGroup) planner.findViewById(R.id.categoriesPrefLV)).getChildAt(0);
        assertEquals("Beaches|", texts(beaches));
        // The row's full width, dragged right from the slider's middle, overshoots its right end
        // and sets the maximum.
        drag(beaches.findViewById(R.id.itemSB), beaches.getWidth(), 0);
        planner.findViewById(R.id.launchBtn).performClick();
        waitFor(planner::isFinishing);
        assertEquals("1 1 Pearl Museum\n2 1 Black Sand Beach", AppStart.rows(DAY_ONE));
        assertEquals("1 1 Lagoon Boat Tour\n2 1 Lagoon Beach Park", AppStart.rows(DAY_ONE.replace("ZDAYNUMBER=1", "ZDAYNUMBER=2")));

        trip = openItinerary();
        menu(trip, R.id.fabSmartOrderLL);
        TripActivitySwitchActivity order = open(TripActivitySwitchActivity.class, next(TripActivitySwitchActivity.class));
        layoutWindow(order);
        // The whole window's texts, so the check below also pins the category and town line shown
        // under the museum.
        String planned = texts(order.getWindow().getDecorView());
        // It lists the first day's planned places in their periods.
        assertTrue(planned, planned.contains("|MORNING|Pearl Museum|MUSEUMS • Papeete|AFTERNOON|Black Sand Beach|"));
        // The afternoon's beach, dragged by its handle onto the museum, joins the morning.
        RecyclerView day = layout(find(shownDay(order), RecyclerView.class));
        // Only the handle starts a row drag, so the gesture is sent from the handle's middle.
        View handle = row(day, "Black Sand Beach").findViewById(R.id.dragBtn);
        // dy is the museum row's y minus the beach row's y: with the museum at 160 and the beach
        // at 400 the handle moves by -240, up onto the museum, and the drop makes the beach the
        // morning's second visit.
        drag(handle, 0, (int) (row(day, "Pearl Museum").getY() - row(day, "Black Sand Beach").getY()));
        assertEquals("1 1 Pearl Museum\n1 2 Black Sand Beach", AppStart.rows(DAY_ONE));
        // With the location off, Order starts from the hotel and orders the day again.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        // Order opens the reorder dialog; its button then runs the ordering, and waitFor holds
        // until the dialog is gone.
        order.findViewById(R.id.orderReorderLL).performClick();
        // Gives the reorder dialog time to be added before find looks it up.
        settle(5);
        find(order.getSupportFragmentManager(), SwitchOrderDialog.class).getView().findViewById(R.id.reOrderBtn).performClick();
        waitFor(() -> find(order.getSupportFragmentManager(), SwitchOrderDialog.class) == null);
        // No message dialog came up, so the location being off did not stop the ordering.
        assertNull(find(order.getSupportFragmentManager(), MessageDialog.class));
        // The ordering puts the beach back into the afternoon as its first visit.
        assertEquals("1 1 Pearl Museum\n2 1 Black Sand Beach", AppStart.rows(DAY_ONE));

        // A visit's next arrow moves it to the next day, which Smart order then shows; there its
        // previous arrow moves it back.
        row(shownDay(order), "Black Sand Beach").performClick();
        // arrow waits until the switch dialog's days are loaded before tapping, since the move
        // needs a next day to go to.
        arrow(order, SwitchPoiDialog.class, R.id.nextDateBtn);
        // Here count reads a single value: the visit's day number, which must now be 2.
        assertEquals(2, count("select ZDAYNUMBER from ZVISIT where ZPOI=1001"));
        row(shownDay(order), "Black Sand Beach").performClick();
        arrow(order, SwitchPoiDialog.class, R.id.previousDateBtn);
        assertEquals("1 1 Pearl Museum\n2 1 Black Sand Beach", AppStart.rows(DAY_ONE));
        // The day switch swaps the current day with the next one, then with the previous one back.
        order.findViewById(R.id.switchDayLL).performClick();
        // The dialog view that arrow returns holds the confirm button that performs the swap.
        arrow(order, SwitchDayDialog.class, R.id.nextDateBtn).findViewById(R.id.switchDayBtn).performClick();
        settle(10);
        // After the swap the first day holds what the second day held before.
        assertEquals("1 1 Lagoon Boat Tour\n2 1 Lagoon Beach Park", AppStart.rows(DAY_ONE));
        order.findViewById(R.id.switchDayLL).performClick();
        arrow(order, SwitchDayDialog.class, R.id.previousDateBtn).findViewById(R.id.switchDayBtn).performClick();
        settle(10);
        assertEquals("1 1 Pearl Museum\n2 1 Black Sand Beach", AppStart.rows(DAY_ONE));
        assertEquals(List.of(), AppStart.Reported.besides(GlideException.class));
    }

    @Test
    public void geniusFromTheSecondDayLeavesAKeptPlaceOnItsDay() throws Exception {
        // The Pearl Museum on the second morning, kept while the genius plans from that day on.
        TripVisitDao.appendVisit(count("select Z_PK from ZPOI where ZIDMTRIP=1003"), 2, 1, Trip.getCurrent(db()).pk, true, db());
        menu(openItinerary(), R.id.fabGeniusLL);
        TripGeniusActivity planner = open(TripGeniusActivity.class, next(TripGeniusActivity.class));
        ((SwitchButton) planner.findViewById(R.id.overwriteVisitSB)).setChecked(false);
        // The planner's own date picker: moving its arrival one day past the current arrival makes
        // the genius plan from the trip's second day on.
        TowDateFragment dates = (TowDateFragment) planner.getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dates.getArrivalMillis());
        day.add(Calendar.DATE, 1);
        dates.onDateSelected(startOfDay(day), true);
        planner.findViewById(R.id.launchBtn).performClick();
        waitFor(planner::isFinishing);
        // With overwrite switched off, the visit appended before the plan stays on day 2.
        assertEquals(2, count("select ZDAYNUMBER from ZVISIT where ZPOI=1003"));
        assertEquals(List.of(), AppStart.Reported.besides(GlideException.class));
    }

    @Test
    public void smartOrderOfATripWithoutDatesShowsNoDate() throws Exception {
        // The trip without the dates set from My trip, as a fresh install has it.
        Trip current = Trip.getCurrent(db());
        // Zero start and end dates, saved as the current trip, give a trip whose dates were never
        // set.
        current.setStartDate(0);
        current.setEndDate(0);
        Trip.saveCurrent(current, true, db());
        menu(openItinerary(), R.id.fabSmartOrderLL);
        TripActivitySwitchActivity order = open(TripActivitySwitchActivity.class, next(TripActivitySwitchActivity.class));
        // With no dates the day label must be left empty.
        assertEquals("", ((android.widget.TextView) order.findViewById(R.id.dayNumberTV)).getText().toString());
    }

    @Test
    public void settingKeepsARenameAndNewDates() throws Exception {
        TripActivity trip = openItinerary();
        menu(trip, R.id.fabSettingLL);
        TripSettingActivity setting = open(TripSettingActivity.class, next(TripSettingActivity.class));
        ((EditText) setting.findViewById(R.id.yourTripNameET)).setText("Tahiti honeymoon");
        // Both new dates derive from the ones the setting screen shows: one day after the arrival
        // lies inside the trip, two days after the departure extends it.
        TowDateFragment dates = (TowDateFragment) setting.getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dates.getArrivalMillis());
        day.add(Calendar.DATE, 1);
        // Dates are brought to midnight so they match the calendar cells' dates and the picked
        // departure.
        Date inTrip = new Date(startOfDay(day));
        day.setTimeInMillis(dates.getDepartureMillis());
        day.add(Calendar.DATE, 2);
        Date later = new Date(startOfDay(day));
        // The departure's calendar is drawn as soon as it shows, before its read of the trip is
        // back; then it marks the trip's days.
        setting.findViewById(R.id.dateTripDepartureLL).performClick();
        DateRangePickerDialog picker = null;
        // Runs the main looper one task at a time and stops as soon as the picker's view exists,
        // before the trip's read is back; if the looper goes idle first, the loop ends as well.
        while ((picker == null || picker.getView() == null) && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            picker = find(setting.getSupportFragmentManager(), DateRangePickerDialog.class);
        }
        View calendar = picker.requireDialog().getWindow().getDecorView();
        // Laid out, given time, then laid out again, so the second pass draws the cells with the
        // trip's days that the read returned.
        layoutView(calendar);
        settle(10);
        layoutView(calendar);
        // A white day number marks a day inside the trip.
        assertEquals(Color.WHITE, cell(calendar, inTrip).getDayOfMonthTextView().getCurrentTextColor());
        // The departure picked in it: two days later.
        cell(calendar, later).performClick();
        settle(5);
        // The fragment holds the departure the picker handed back; compared at midnight, it must
        // be the day tapped.
        long departure = dates.getDepartureMillis();
        day.setTimeInMillis(departure);
        assertEquals(later.getTime(), startOfDay(day));
        // Saving leads to My trip, which the next call takes off the started activities.
        setting.findViewById(R.id.saveBtn).performClick();
        settle(10);
        // A trip with dates and no visit opens at its dates again.
        next(MyTripActivity.class);
        // ZISMAIN=1 picks the main trip, the one the setting screen edits.
        try (Cursor saved = db().rawQuery("select ZNAME, ZENDDATE from ZTRIP where ZISMAIN=1", null)) {
            assertTrue(saved.moveToFirst());
            assertEquals("Tahiti honeymoon", saved.getString(0));
            // The stored end date is the picked departure passed through DateUtil.convertTimeZone
            // with false, not the raw picker value.
            assertEquals(com.velbevik.util.DateUtil.convertTimeZone(departure, false), saved.getLong(1));
        }

        // The reset, once confirmed, empties the trip.
        add(openItinerary(), "Morning", "Sightseeing");
        addFromList("Pearl Museum");
        menu(openItinerary(), R.id.fabSettingLL);
        setting = open(TripSettingActivity.class, next(TripSettingActivity.class));
        // The reset first asks in a message dialog; only its positive button empties the trip.
        setting.findViewById(R.id.resetTripBtn).performClick();
        settle(5);
        ((AlertDialog) find(setting.getSupportFragmentManager(), MessageDialog.class).requireDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(MyTripActivity.class);
        assertEquals(0, count("select count(*) from ZVISIT"));
        assertEquals(List.of(), AppStart.Reported.besides(GlideException.class));
    }

    @Test
    public void reviewListShowsTheDaysPlacesAndDropsARatedOne() throws Exception {
        add(openItinerary(), "Morning", "Sightseeing");
        addFromList("Pearl Museum");
        add(openItinerary(), "Afternoon", "Tours");
        addFromList("Lagoon Boat Tour");
        // Tomorrow's beach is not one of today's activities.
        showDay(openItinerary(), 1);
        // Tab index 1 is the second day: tabs count from 0, the stored current day number from 1.
        assertEquals(2, count("select ZCURRENTDAYNUMBER from ZTRIP where ZISMAIN=1"));
        add(openItinerary(), "Morning", "Sightseeing");
        addFromList("Black Sand Beach");
        // The traveller's agency reviews activities (the voyage download stops on empty keys).
        db().execSqlNow("insert into ZVOYAGE (ZIDMTRIP, ZNAME, ZISMAIN, ZGROUPID) values (7, 'Tahiti', 1, 5)", null);
        // Together with the voyage row, this group's flag turns on activity reviews for the main
        // voyage.
        db().execSqlNow("insert into ZGROUPINFO (ZGROUPID, ZNAME, ZHAS_REVIEW_ACTIVITIES) values (5, 'Agency', 1)", null);

        Context context = RuntimeEnvironment.getApplication();
        // The receiver runs at noon (in a zone where it is noon now).
        TimeZone zone = TimeZone.getDefault();
        Calendar now = Calendar.getInstance();
        // The offset moves local time to noon: at 15:20 with a one-hour offset, 3600000 + (12 -
        // 15) * 3600000 gives -7200000, in which it is 12:20. A SimpleTimeZone built without rules
        // has no daylight saving, so that offset stays fixed.
        TimeZone noon = new SimpleTimeZone(zone.getOffset(now.getTimeInMillis()) + (12 - now.get(Calendar.HOUR_OF_DAY)) * 3600000, "noon");
        // The default zone is swapped only around the receiver call; the finally block restores it
        // even if the receiver throws.
        TimeZone.setDefault(noon);
        try {
            // The action is the package name followed by ".action.URR", the same action the alarms
            // are matched by below.
            new UserReviewReceiver().onReceive(context, new Intent(context, UserReviewReceiver.class)
                    .setAction(context.getPackageName() + ".action.URR"));
        } finally {
            TimeZone.setDefault(zone);
            // The cached main trip keeps the start day it converted in the noon zone.
            Trip.loadCurrent(db(), false);
        }
        // It sets itself again for 19:00 that day.
        now = Calendar.getInstance(noon);
        // Both calendars are read in the noon zone, so day and hour compare in the zone the
        // receiver ran in.
        Calendar alarm = Calendar.getInstance(noon);
        for (ShadowAlarmManager.ScheduledAlarm set : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Only alarms whose saved intent carries the receiver's action count; if several
            // match, the last one read wins.
            if ((context.getPackageName() + ".action.URR").equals(shadowOf(set.operation).getSavedIntent().getAction())) {
                alarm.setTimeInMillis(set.getTriggerAtMs());
            }
        }
        assertEquals(List.of(now.get(Calendar.DAY_OF_YEAR), 19, 0),
                List.of(alarm.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE)));
        // The notification is looked up by the id the receiver posts it under; null means no
        // review was offered.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(146);
        assertNotNull("no review notification", notification);
        // The notification's pending intent keeps its intents; when several activities start
        // together the last is shown on top, so that one opens the review list.
        Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();
        UserReviewListActivity reviews = open(UserReviewListActivity.class, tapped[tapped.length - 1]);
        RecyclerView places = loaded(find(reviews.getWindow().getDecorView(), RecyclerView.class));
        // Only today's two places are listed; the second day's beach is not.
        assertEquals("Lagoon Boat Tour|Pearl Museum|", texts(layout(places)));

        // Tapping a row opens the rating dialog for that place.
        tapRow(places, "Pearl Museum");
        View rating = find(reviews.getSupportFragmentManager(), RateReviewDialog.class).getView();
        rating.findViewById(R.id.star4).performClick();
        ((EditText) rating.findViewById(R.id.reviewET)).setText("Lovely pearls");
        rating.findViewById(R.id.validateBtn).performClick();
        // The dialog closes itself once validated; waitFor holds until it is gone.
        waitFor(() -> find(reviews.getSupportFragmentManager(), RateReviewDialog.class) == null);
        // The platform's job scheduler runs the review sync (action 455) that the dialog asked for.
        Robolectric.buildService(AppSyncIntentService.class).create().get().onHandleWork(new Intent().putExtra("action", 455));
        settle(20);
        // The rated museum leaves the list, and its four-star review is stored.
        assertEquals("Lagoon Boat Tour|", texts(layout(places)));
        assertEquals(1, count("select count(*) from ZUSERREVIEW where ZPOI=1003 and ZRATING=4"));
        assertEquals(List.of(), AppStart.Reported.besides(GlideException.class));
    }

    // Sets the given calendar itself to midnight in its own zone and returns that instant; the
    // caller's Calendar is changed, not a copy.
    private static long startOfDay(Calendar day) {
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** The itinerary, once its day and its menu are loaded. */
    private TripActivity openItinerary() throws InterruptedException {
        // Each call builds a new activity from the kept intent, so earlier instances and their
        // views are not reused.
        TripActivity trip = open(TripActivity.class, itinerary);
        // The menu row turning visible marks the day page as loaded; menu and add need it before
        // they tap.
        waitFor(() -> page(trip) != null && page(trip).getView().findViewById(R.id.mainFABLL).getVisibility() == View.VISIBLE);
        return trip;
    }

    // Null until the itinerary has added its day page, which is what openItinerary waits for.
    private static TripDayListFragment page(FragmentActivity trip) {
        return find(trip.getSupportFragmentManager(), TripDayListFragment.class);
    }

    /** Opens the itinerary's menu and taps the item. */
    private static void menu(TripActivity trip, int item) throws InterruptedException {
        View day = page(trip).getView();
        // The fab opens the menu and the item is tapped after a short settle; the longer settle
        // afterwards lets the screen the item opens start.
        day.findViewById(R.id.fab).performClick();
        settle(2);
        day.findViewById(item).performClick();
        settle(10);
    }

    /** The menu's Add: a period, then a choice of the list. */
    private static void add(TripActivity trip, String period, String choice) throws InterruptedException {
        // Each step waits for its own dialog: the period first, then the area dialog offering the
        // list choices.
        menu(trip, R.id.fabAddLL);
        tapRow(dialogList(trip, PeriodTypeDialog.class), period);
        tapRow(dialogList(trip, CityAreaDialog.class), choice);
    }

    private static View dialogList(FragmentActivity activity, Class<? extends DialogFragment> type) throws InterruptedException {
        // A one-element array, since a lambda may read but not assign a local; waitFor's condition
        // stores the found dialog in it.
        DialogFragment[] dialog = new DialogFragment[1];
        waitFor(() -> (dialog[0] = find(activity.getSupportFragmentManager(), type)) != null);
        // Rows are then searched in the dialog's own window, not in the activity's.
        return dialog[0].requireDialog().getWindow().getDecorView();
    }

    private static void tapRow(View list, String text) throws InterruptedException {
        row(list, text).performClick();
        settle(10);
    }

    private static <T extends FragmentActivity> T open(Class<T> type, Intent intent) throws InterruptedException {
        // setup takes the activity through create, start and resume before settle lets its loading
        // run.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(10);
        return activity;
    }

    /**
     * From the guide home's subject tile to the place's page, whose itinerary button adds it to
     * the trip's current day in the period at the position.
     */
    private void addFromPage(String subject, String place, int period) throws InterruptedException {
        // The home is reopened from the kept intent each time, so the subject tiles start from the
        // home's first screen.
        GuideActivity guide = open(GuideActivity.class, home);
        tapRow(guide.findViewById(R.id.recyclerViewList), subject);
        GuideBrowserListActivity places = open(GuideBrowserListActivity.class, next(GuideBrowserListActivity.class));
        tapRow(places.findViewById(R.id.recyclerViewList), place);
        BasePoiPagerFragment pager = find(places.getSupportFragmentManager(), BasePoiPagerFragment.class);
        // Waits until the pager has a view and an adapter; before that there is no current page to
        // read.
        waitFor(() -> pager.getView() != null && ((ViewPager) pager.getView().findViewById(R.id.pager)).getAdapter() != null);
        // The pager's current position gives the page of the place that was tapped.
        Fragment page = (Fragment) pager.poiAt(((ViewPager) pager.getView().findViewById(R.id.pager)).getCurrentItem());
        // The toggle hands its id and its clicks to the button it holds.
        ((ViewGroup) page.getView().findViewById(R.id.isInTripTB2)).getChildAt(0).findViewById(R.id.isInTripTB2).performClick();
        waitFor(() -> find(page.getChildFragmentManager(), AddToTripDialog.class) != null);
        // The add dialog belongs to the place's page, not to the activity.
        AlertDialog periods = (AlertDialog) find(page.getChildFragmentManager(), AddToTripDialog.class).requireDialog();
        // Checking a list position picks the period; position 0 is the first one.
        periods.getListView().setItemChecked(period, true);
        periods.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(10);
    }

    /** In the list that opened, taps the add button of the place's row; an accommodation asks for the nights. */
    private static void addFromList(String place) throws InterruptedException {
        // Takes the list that the previous tap started.
        GuideBrowserListActivity list = open(GuideBrowserListActivity.class, next(GuideBrowserListActivity.class));
        RecyclerView rows = layout(loaded(list.findViewById(R.id.recyclerViewList)));
        // Only rows laid out as children are searched, and every row whose texts contain the name
        // followed by "|" gets its add tapped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(place + "|")) {
                rows.getChildAt(i).findViewById(R.id.addToPoiListTB).performClick();
                settle(10);
            }
        }
        // The nights dialog appears only for an accommodation; its positive button accepts the
        // nights it proposes.
        DateSelectionDialog nights = find(list.getSupportFragmentManager(), DateSelectionDialog.class);
        if (nights != null) {
            ((AlertDialog) nights.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(10);
        }
        // Passes when at least one visit joins a place of that name, whether from this add or an
        // earlier one.
        assertTrue(place + " was not added", count("select count(*) from ZVISIT join ZPOI on ZPOI.ZIDMTRIP=ZVISIT.ZPOI where ZPOI.ZNAME='"
                + place + "'") > 0);
    }

    // The list's texts, once it is loaded and laid out, each followed by "|".
    private static String rows(FragmentActivity screen) throws InterruptedException {
        return texts(layout(loaded(screen.findViewById(R.id.recyclerViewList))));
    }

    // isShown also needs every ancestor visible, so hidden delete buttons are not counted, and
    // rows without the button add 0.
    private static int deleteButtons(RecyclerView day) {
        int shown = 0;
        for (int i = 0; i < day.getChildCount(); i++) {
            View delete = day.getChildAt(i).findViewById(R.id.deleteVisitBtn);
            shown += delete != null && delete.isShown() ? 1 : 0;
        }
        return shown;
    }

    // Only the first matching row is tapped; a miss fails with the place's name.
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
        // Laid out first so the tabs and the pager have sizes before the tab is selected.
        layoutWindow(trip);
        ((TabLayout) trip.findViewById(R.id.tabs)).getTabAt(index).select();
        ViewPager days = trip.findViewById(R.id.viewpager);
        // 60 frames of 16 ms, about a second, each followed by computeScroll so the pager's
        // scroller advances and it comes to rest on the tab's page.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            days.computeScroll();
        }
        settle(10);
    }

    // Layout, then settle, so views created during layout get their data.
    private static void layoutWindow(FragmentActivity activity) throws InterruptedException {
        layoutView(activity.getWindow().getDecorView());
        settle(20);
    }

    /** Lays the window out on a phone-sized screen. */
    private static void layoutView(View window) {
        // 1080 by 1920 exactly, placed at the origin; without a size, views could not be tapped,
        // dragged or told apart by their row positions.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
    }

    /** A finger pressed on the view's middle, moved by (dx, dy) in steps and lifted, on the window. */
    private static void drag(View view, int dx, int dy) throws InterruptedException {
        // The view's middle in window coordinates, since the events are sent to the root view
        // rather than to the view itself.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // All events share this down time, which marks them as one gesture.
        long down = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 16 ms apart, each a tenth of the way: a drag with dx -200 passes -20, -40 and
        // so on to -200 before the up.
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * step / 10f, y + dy * step / 10f, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // A second's idle lets animations after the drop finish before settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle(10);
    }

    /** The page of the day that Smart order shows. */
    private static View shownDay(FragmentActivity order) {
        // The pager's current position is matched against each page fragment's "num" argument;
        // fragments kept for other days are skipped.
        int shown = ((ViewPager) order.findViewById(R.id.viewpager)).getCurrentItem();
        for (Fragment page : order.getSupportFragmentManager().getFragments()) {
            if (page instanceof VisitSwitchListFragment && page.getArguments().getInt("num") == shown) {
                return page.getView();
            }
        }
        throw new AssertionError("no day shown");
    }

    /** Taps the arrow of the dialog's days once they are loaded; returns the dialog's view. */
    private static View arrow(FragmentActivity activity, Class<? extends DialogFragment> type, int arrow) throws InterruptedException {
        // The arrows act on the dialog's list of days, so waitFor holds until the dialog, its
        // child TripDateFragment, its calendar view and that view's dateList all exist.
        waitFor(() -> {
            DialogFragment dialog = find(activity.getSupportFragmentManager(), type);
            TripDateFragment days = dialog == null ? null : find(dialog.getChildFragmentManager(), TripDateFragment.class);
            return days != null && days.calendarView != null && days.calendarView.dateList != null;
        });
        View dialog = find(activity.getSupportFragmentManager(), type).getView();
        dialog.findViewById(arrow).performClick();
        settle(10);
        return dialog;
    }

    /** The calendar's cell of the day, which its tag describes. */
    private static CalendarCellView cell(View view, Date day) {
        // Cells are matched by their tag's text, "MonthCellDescriptor{date=" plus the Date's
        // toString up to the comma; isCurrentMonth skips the same day shown in a neighbouring
        // month's grid.
        if (view instanceof CalendarCellView && ((CalendarCellView) view).isCurrentMonth()
                && String.valueOf(view.getTag()).startsWith("MonthCellDescriptor{date=" + day + ",")) {
            return (CalendarCellView) view;
        }
        // Searches the children depth first; the first match wins, and null means no cell shows
        // that day.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CalendarCellView found = cell(((ViewGroup) view).getChildAt(i), day);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Looked up through the application context on each call, the same database the app's screens
    // use.
    private static SuggestionDao db() {
        return SuggestionDao.getInstance(RuntimeEnvironment.getApplication());
    }

    // Reads the first column of the first row as an int, both for counts and for single values
    // such as a day number or a key; on an empty result the cursor is on no row and getInt fails.
    private static int count(String sql) {
        try (Cursor cursor = db().rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void arrivalCalendarOpensForATripThatStartedYesterday() throws Exception {
        menu(openItinerary(), R.id.fabSettingLL);
        TripSettingActivity setting = open(TripSettingActivity.class, next(TripSettingActivity.class));
        TowDateFragment dates = (TowDateFragment) setting.getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        Calendar day = Calendar.getInstance();
        // Moves the arrival to yesterday, a day before the arrival calendar starts.
        day.add(Calendar.DATE, -1);
        dates.onDateSelected(startOfDay(day), true);
        // The arrival's calendar, which starts today, opens on a trip that began the day before.
        setting.findViewById(R.id.dateTripArrivalLL).performClick();
        settle(10);
        DateRangePickerDialog picker = find(setting.getSupportFragmentManager(), DateRangePickerDialog.class);
        assertNotNull(picker);
        // The dialog opening with a view is the whole check: an arrival in the past must not keep
        // it from showing.
        assertNotNull(picker.getView());
        assertEquals(List.of(), AppStart.Reported.besides(GlideException.class));
    }

    @Test
    public void hotelNightsStartOnTheTripsLastDayWhenThatIsToday() throws Exception {
        // The itinerary shows the stay's last day.
        int days = (int) Trip.getCurrent(db()).getTotalDays();
        // The last tab is at days - 1, while the stored current day number, counted from 1, is
        // days.
        showDay(openItinerary(), days - 1);
        assertEquals(days, count("select ZCURRENTDAYNUMBER from ZTRIP where ZISMAIN=1"));
        TripActivity trip = openItinerary();
        page(trip).getView().findViewById(R.id.footerAccommodation).performClick();
        tapRow(dialogList(trip, FilteredCityAreaDialog.class), "Hotels");
        GuideBrowserListActivity list = open(GuideBrowserListActivity.class, next(GuideBrowserListActivity.class));
        RecyclerView rows = layout(loaded(list.findViewById(R.id.recyclerViewList)));
        row(rows, "Harbour View Hotel").findViewById(R.id.addToPoiListTB).performClick();
        settle(10);
        // The nights' first date opens on that day.
        AlertDialog nights = (AlertDialog) find(list.getSupportFragmentManager(), DateSelectionDialog.class).requireDialog();
        // The expected first night: the trip's start day plus days - 1, so for a three-day stay
        // the start day plus two, formatted as the list screen formats dates.
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(Trip.getCurrent(db()).getStartDay());
        last.add(Calendar.DATE, days - 1);
        assertEquals(com.velbevik.tools.LocalDateFormats.dateFormat(list).format(last.getTime()),
                ((android.widget.TextView) nights.findViewById(R.id.dateTV)).getText().toString());
        nights.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(10);
        // The hotel is kept from that day on, not from the first.
        assertEquals(days, count("select min(ZDAYNUMBER) from ZVISIT join ZPERIODTYPE on ZPERIODTYPE.ZIDMTRIP=ZVISIT.ZPERIODTYPE"
                + " where ZPOI=1007 and ZISACCOMMODATION=1"));
        assertEquals(List.of(), AppStart.Reported.besides(GlideException.class));
    }

    @Test
    public void geniusShowsASlidCategoryWhereItWasLeftAfterTheUserComesBack() throws Exception {
        menu(openItinerary(), R.id.fabGeniusLL);
        // The controller is kept so the test can take this same activity through its lifecycle.
        ActivityController<TripGeniusActivity> screen = Robolectric.buildActivity(TripGeniusActivity.class, next(TripGeniusActivity.class)).setup();
        settle(10);
        layoutWindow(screen.get());
        SeekBar beaches = ((ViewGroup) screen.get().findViewById(R.id.categoriesPrefLV)).getChildAt(0).findViewById(R.id.itemSB);
        drag(beaches, -beaches.getWidth(), 0);
        // The user leaves the app and comes back: the list is shown again from the loader's cursor.
        screen.pause().stop().restart().start().resume();
        // After the lifecycle calls the list is shown again, so it is settled and laid out before
        // its rows are read.
        settle(10);
        layoutWindow(screen.get());
        beaches = ((ViewGroup) screen.get().findViewById(R.id.categoriesPrefLV)).getChildAt(0).findViewById(R.id.itemSB);
        // The slider is looked up again since the rows were rebuilt; it must still read 0.
        assertEquals(0, beaches.getProgress());
    }

    @Test
    public void theDaysAccommodationIsLoadedWithItsCategory() throws Exception {
        TripActivity trip = openItinerary();
        page(trip).getView().findViewById(R.id.footerAccommodation).performClick();
        tapRow(dialogList(trip, FilteredCityAreaDialog.class), "Hotels");
        addFromList("Harbour View Hotel");
        // The accommodation that Smart order starts the day from.
        Trip current = Trip.getCurrent(db());
        // Poi.loadVisit for the current day and trip returns the day's accommodation, and its
        // category id must be the hotel's, so the category was loaded with it.
        assertEquals(41, com.velbevik.poi.Poi.loadVisit(current.dayNumber, current.pk, false, db()).categoryId);
    }
}
