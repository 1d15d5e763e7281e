/*
 * Drives the app through Robolectric from the guide home to a point of interest's page, then
 * checks what the page's buttons write to the guide database or start. The @Before step empties
 * the guide tables and writes rows whose ids point at one another. The tests then tap views,
 * calling settle or waitFor between steps, and read results back with rows, which joins columns by
 * spaces and rows by newlines, or texts, which joins view texts with "|". openPage and
 * openPassList share one path: GuideActivity, then GuideBrowserListActivity, each later activity
 * built from next for its class. Most tests end by requiring that AppStart.Reported collected no
 * errors.
 */
package com.velbevik.view;

import static com.velbevik.AppStart.find;
import static com.velbevik.AppStart.launch;
import static com.velbevik.AppStart.layout;
import static com.velbevik.AppStart.loaded;
import static com.velbevik.AppStart.next;
import static com.velbevik.AppStart.row;
import static com.velbevik.AppStart.rows;
import static com.velbevik.AppStart.settle;
import static com.velbevik.AppStart.sql;
import static com.velbevik.AppStart.texts;
import static com.velbevik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.GlideException;
import com.tahiti.R;
import com.velbevik.AppStart;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.browse.PassTourListFragment;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.fragment.dialog.UserMessageDialog;
import com.velbevik.view.fragment.guidebrowser.UserSubjectDialog;
import com.velbevik.view.fragment.picker.TagFilterFragment;
import com.velbevik.view.fragment.poi.ItineraryDateDialog;
import com.velbevik.view.fragment.poi.ReportPoiErrorDialog;
import com.velbevik.view.fragment.poi2.BasePoiPagerFragment;
import com.velbevik.view.fragment.poi2.PoiFragment;
import com.velbevik.view.fragment.poidetail.album.PoiPhotoFragment;
import com.velbevik.view.fragment.review.RateReviewFragment;
import com.velbevik.view.fragment.review.ReviewListFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;
import com.velbevik.view.postcard.PostCardActivity;
import com.velbevik.view.web.BaseWebViewDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A POI's page as the user reaches it: the guide home's subject tile, the subject's list, a tap on
 * a row. Each test starts the launcher, which copies the guide database, and writes the rows that
 * the guide's download would bring, as its importers write them: a city, a restaurant subject
 * with its category and lunch period, a restaurant and a hotel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class PoiPageTest {

    // JUnit requires a @Rule field to be public; the static helpers imported from AppStart are
    // used alongside this instance.
    @Rule
    public final AppStart start = new AppStart();

    @Before
    public void startApp() throws InterruptedException {
        // Must run first: the DELETE and insert statements below act on the database that launch
        // leaves in place.
        launch();
        // Empties each listed table so that the tests see only the rows written below; tables not
        // in this list keep whatever they already held.
        for (String table : new String[] {"ZGUIDE", "ZREGIONTYPE", "ZCITY", "ZSORTKEY", "ZSORTKEYCONFITEM", "ZSUBJECT",
                "ZSUBJECTCONFITEM", "ZCATEGORY", "ZGUIDESCREENITEM", "ZPERIODTYPE", "ZPERIODTYPECONFITEM",
                "ZPERIODTYPESUBJECT", "ZPOI", "ZTRIP", "ZVISIT", "ZSUGGESTPOICORRECTION", "ZPICTURE"}) {
            sql("DELETE FROM " + table);
        }
        // Guide 1 names its configurations by id: screen items 2, subjects 3, periods 4 and sort
        // keys 1. The rows below join it through those ids, for example ZSUBJECTCONFITEM with
        // ZSUBJECTCONF 3 and ZPERIODTYPECONFITEM with ZPERIODTYPECONF 4.
        sql("insert or replace into ZGUIDE (ZIDMTRIP, ZISSELECTED, ZNAME, ZSKU, ZGUIDETYPE, ZSCREENITEMCONF, ZSUBJECTCONF, ZPERIODTYPECONF, ZSORTKEYCONF, ZHASCITYFILTER, ZHASCITYAREAFILTER) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                "1", "1", "Tahiti", "tahiti", "app", "2", "3", "4", "1", "1", "0");
        // Region type 3 is the one the city row refers to through ZREGIONTYPE.
        sql("insert or replace into ZREGIONTYPE ( ZSKU,ZNAME,ZIDMTRIP) VALUES (?,?,?)", "city", "City", "3");
        // City 5 belongs to guide 1. Its ZIDMTRIP 5 is what each POI's ZCITY points to, and its
        // ZCURRENCY 10 matches the currency row that openPassList writes.
        sql("insert or replace into ZCITY ( ZSKU,ZREGIONTYPE,ZGUIDE,ZNAME,ZIDMTRIP,ZPOSITION,ZCURRENCY) VALUES (?,?,?,?,?,?,?)", "papeete", "3", "1", "Papeete", "5", "1", "10");
        // The download then makes the guide's first city its main one.
        sql("update ZCITY set ZISMAIN=1");
        // Sort key 1 sorts by name; the configuration item below makes it the default, ascending,
        // key of sort configuration 1.
        sql("insert or replace into ZSORTKEY ( ZNAME,ZIDMTRIP,ZSORTKEY) VALUES (?,?,?)", "Name", "1", "name");
        sql("insert or replace into ZSORTKEYCONFITEM ( ZASCEND,ZSORTKEY,ZDEFAULTKEY,ZSORTKEYCONF,ZIDMTRIP) VALUES (?,?,?,?,?)", "1", "1", "1", "1", "1");
        // Subject 7's name "Restaurants" is the label that the row lookups tap. Its
        // ZISSELECTEDBYUSER of 1 is the starting value that the favourites test turns off and then
        // back on.
        sql("INSERT INTO ZSUBJECT ( ZSYMBOL,ZCOLOR,ZNAME,ZSORTKEYCONF,ZIDMTRIP,ZANCILLARY,ZTYPE,ZISACTIVE,ZISSELECTEDBYUSER) VALUES (?,?,?,?,?,?,?,?,?)",
                "r", "#1565c0", "Restaurants", "1", "7", "0", "general", "1", "1");
        // Places subject 7 in the guide's subject configuration 3, showing picture, rating and
        // map.
        sql("insert or replace into ZSUBJECTCONFITEM ( ZSHOW_PICTURE,ZSUBJECTCONF,ZSUBJECT,ZSHOW_RATING,ZIS_IN_GENIUS_FAV,ZSHOW_ON_MAP,ZIDMTRIP,ZPOSITION) VALUES (?,?,?,?,?,?,?,?)",
                "1", "3", "7", "1", "0", "1", "70", "1");
        // Category 8 "Seafood" belongs to subject 7; its name is the second half of the shared
        // "Papeete | Seafood" line.
        sql("insert or replace into ZCATEGORY ( ZSYMBOL, ZSUBJECT,ZNAME,ZIDMTRIP, ZISSELECTED) VALUES (?,?,?,?,?)", "s", "7", "Seafood", "8", "1");
        // Screen item 31 puts subject 7 at position 1 of screen configuration 2. This is the home
        // tile that openPage taps.
        sql("insert or replace into ZGUIDESCREENITEM ( ZSPECIFIC ,ZSCREENITEMCONF, ZIDMTRIP,ZPOSITION, ZSUBJECT,ZCATEGORY, ZARTICLECATEGORY, ZANCILLARY, ZSECTION) VALUES (?,?,?,?,?,?,?,?,?)",
                "", "2", "31", "1", "7", "0", "0", "0", "1");
        // Period 9 "Lunch" is not an accommodation period.
        sql("insert or replace into ZPERIODTYPE ( ZNAME,ZISACCOMMODATION,ZIDMTRIP) VALUES (?,?,?)", "Lunch", "0", "9");
        // Adds period 9 to the guide's period configuration 4.
        sql("insert or replace into ZPERIODTYPECONFITEM ( ZPERIODTYPECONF,ZPERIODTYPE,ZPOSITION,ZCLOSEADDAFTERSELECTION,ZIDMTRIP) VALUES (?,?,?,?,?)", "4", "9", "1", "0", "90");
        // Offers period 9 for subject 7. As the only period, it is the 9 expected in every ZVISIT
        // row.
        sql("insert or replace into ZPERIODTYPESUBJECT ( ZSUBJECT,ZPERIODTYPE,ZIDMTRIP) VALUES (?,?,?)", "7", "9", "91");
        // Le Lotus has Z_PK 101 and ZIDMTRIP 501. The notification intent uses 101, while visits
        // and corrections record 501. It has no booking id, address or pictures.
        sql("INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZISACTIVE, ZSUBJECT, ZCATEGORY, ZCITY, ZLATITUDE, ZLONGITUDE) VALUES (?,?,?,?,?,?,?,?,?)",
                "101", "501", "Le Lotus", "1", "7", "8", "5", "-17.535", "-149.569");
        // Hotel Tiare carries the booking id, house number, street and reviewable flag used by the
        // booking, address and rating tests.
        sql("INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZISACTIVE, ZSUBJECT, ZCATEGORY, ZCITY, ZLATITUDE, ZLONGITUDE, ZBOOKINGID, ZHOMEPAGE, ZHOUSENO, ZSTREET, ZREVIEWABLE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                "102", "502", "Hotel Tiare", "1", "7", "8", "5", "-17.536", "-149.568", "7001", "https://www.booking.com/hotel/pf/tiare.html", "12", "Venus Point Road", "1");
        // Drops errors reported during launch and setup, so each test's closing assertion sees
        // only what its own steps reported.
        AppStart.Reported.errors.clear();
    }

    /** Opens the guide home, its restaurants tile, then the POI's row in the list. */
    private static PoiFragment openPage(String name) throws InterruptedException {
        // Activities are built against the Robolectric application.
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume before the home list is
        // read.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new Intent(app, GuideActivity.class)).setup().get();
        settle(20);
        // Taps the home row labelled "Restaurants", the tile written from screen item 31.
        row(guide.findViewById(R.id.recyclerViewList), "Restaurants").performClick();
        // The list activity is built by hand from the intent that next yields for its class.
        GuideBrowserListActivity subject = Robolectric.buildActivity(GuideBrowserListActivity.class, next(GuideBrowserListActivity.class)).setup().get();
        // Taps the named POI in the subject's list, which opens the pager fragment inside the same
        // activity.
        row(subject.findViewById(R.id.recyclerViewList), name).performClick();
        settle(40);
        // The pager fragment is looked up in the activity's own fragment manager.
        BasePoiPagerFragment pager = find(subject.getSupportFragmentManager(), BasePoiPagerFragment.class);
        // The shown page is taken from the ViewPager's current item through poiAt, not from the
        // row's position in the list.
        PoiFragment page = (PoiFragment) pager.poiAt(((ViewPager) pager.getView().findViewById(R.id.pager)).getCurrentItem());
        // Guards that the tapped row opened the named POI before any test acts on the page.
        assertEquals(name, ((TextView) page.getView().findViewById(R.id.titlePoiTV)).getText().toString());
        return page;
    }

    @Test
    public void reportingTheLocationHoursAndPricesWritesCorrections() throws InterruptedException {
        PoiFragment page = openPage("Le Lotus");
        // isShown is true only when the view and all its ancestors are visible and attached.
        View report = page.getView().findViewById(R.id.reportErrorBtn);
        assertTrue("no report button", report.isShown());

        report.performClick();
        settle(10);
        // The choices dialog is a child fragment of the page; its rows are searched in its
        // window's decor view by their localized labels.
        DialogFragment choices = find(page.getChildFragmentManager(), ReportPoiErrorDialog.class);
        row(choices.getDialog().getWindow().getDecorView(), page.getString(R.string.Location_on_Map)).performClick();
        settle(20);
        // The location choice writes its row at once, with no message box: ZIDMTRIP 501, ZTYPE
        // "location", ZINFO "location problem".
        assertEquals("501 location location problem", rows("select ZIDMTRIP, ZTYPE, ZINFO from ZSUGGESTPOICORRECTION"));

        // The hours and the prices are corrected in the message box that the choice opens.
        for (int choice : new int[] {R.string.Opening_Hours, R.string.Prices}) {
            // Each pass taps the report button again and looks the dialog up anew, instead of
            // reusing the instance from the first tap.
            report.performClick();
            settle(10);
            choices = find(page.getChildFragmentManager(), ReportPoiErrorDialog.class);
            row(choices.getDialog().getWindow().getDecorView(), page.getString(choice)).performClick();
            settle(10);
            View message = find(page.getChildFragmentManager(), UserMessageDialog.class).getView();
            ((TextView) message.findViewById(R.id.messageET)).setText(choice == R.string.Prices ? "25 a menu" : "Closed on Monday");
            message.findViewById(R.id.sendBtn).performClick();
            settle(10);
        }
        // A newline in the result means at least two typed-less rows exist: the hours row and the
        // prices row. The location row is excluded because its ZTYPE is set.
        waitFor(() -> rows("select * from ZSUGGESTPOICORRECTION where ZTYPE is null").contains("\n"));
        // The hours row fills ZOPENINGHOURS and leaves ZPRICINGINFOS null; the prices row does the
        // reverse.
        assertEquals("501 Closed on Monday null\n501 null 25 a menu",
                rows("select ZIDMTRIP, ZOPENINGHOURS, ZPRICINGINFOS from ZSUGGESTPOICORRECTION where ZTYPE is null"));
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void pageWithoutPictureTakesItsScene() throws InterruptedException {
        PoiFragment page = openPage("Le Lotus");
        MotionLayout scene = page.getView().findViewById(R.id.poiMotionLayout);
        // The page has no picture: its scene without picture hides it and lets the page fill the screen.
        assertEquals(View.GONE, scene.getConstraintSet(R.id.start).getVisibility(R.id.pictureAttractionDescription));
        // An exact 1080 by 1920 measure, followed by layout, applies the scene's constraints to
        // the child views so their visibility and position can be read.
        scene.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        scene.layout(0, 0, 1080, 1920);
        assertEquals(View.GONE, page.getView().findViewById(R.id.pictureAttractionDescription).getVisibility());
        // A top of 0 means the scroll view starts at the scene's top edge, with no space kept for
        // a picture above it.
        assertEquals(0, page.getView().findViewById(R.id.poiScrollView).getTop());
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void shareCarriesTheCityAndCategory() throws InterruptedException {
        // The nearby alert's notification opens the POI's page (GeolocationService).
        Application app = RuntimeEnvironment.getApplication();
        Intent alert = new Intent(app, BrowseResultPoiGeofenceActivity.class);
        // The extra 399 is passed as it stands.
        alert.putExtra("fbMode", 399);
        // The _id carries 101, Le Lotus's Z_PK, not its ZIDMTRIP 501.
        alert.putExtra("_id", 101);
        // Subject 7 is the restaurants subject written in startApp.
        alert.putExtra("ZSUBJECT_ZIDMTRIP", 7);
        BrowseResultPoiGeofenceActivity page = Robolectric.buildActivity(BrowseResultPoiGeofenceActivity.class, alert).setup().get();
        settle(30);

        page.findViewById(R.id.shareBtn2).performClick();
        settle(20);
        // The share button starts a chooser; the intent that is actually shared sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The expected text is the name, a blank line, then city 5's name and category 8's name
        // separated by " | ".
        assertTrue(text, text.contains("Le Lotus\n\nPapeete | Seafood\n"));
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void bookingRefusesADepartureNotAfterTheArrivalDay() throws InterruptedException {
        PoiFragment page = openPage("Hotel Tiare");
        // Only Hotel Tiare has a ZBOOKINGID, which the booking bar's button needs.
        page.getView().findViewById(R.id.bookNowBarBtn).performClick();
        settle(10);
        Intent next = shadowOf(page.getActivity()).getNextStartedActivity();
        // The book button starts BookingDateActivity rather than opening the offer directly.
        assertEquals(BookingDateActivity.class.getName(), next.getComponent().getClassName());
        BookingDateActivity booking = Robolectric.buildActivity(BookingDateActivity.class, next).setup().get();
        // The pair of calendars is the fragment held in the dateFragment container.
        TowDateFragment dates = (TowDateFragment) booking.getSupportFragmentManager().findFragmentById(R.id.dateFragment);

        // One night is enough: leaving the next day opens the offer, whatever the time of day of
        // each tap.
        Calendar arrival = Calendar.getInstance();
        // Ten days ahead keeps both dates in the future.
        arrival.add(Calendar.DATE, 10);
        // The arrival is at 18:MM:30.900, with the minute left at the current one.
        arrival.set(Calendar.HOUR_OF_DAY, 18);
        arrival.set(Calendar.SECOND, 30);
        arrival.set(Calendar.MILLISECOND, 900);
        // Cloning starts the departure at the arrival's exact instant before it is moved.
        Calendar departure = (Calendar) arrival.clone();
        departure.add(Calendar.DATE, 1);
        // The departure is at 07:MM:00.100 the next day, so the real gap is about 12 hours 59
        // minutes, under a full day. The offer must still open, so the check has to compare days,
        // not instants.
        departure.set(Calendar.HOUR_OF_DAY, 7);
        departure.set(Calendar.SECOND, 0);
        departure.set(Calendar.MILLISECOND, 100);
        pick(dates, true, arrival);
        pick(dates, false, departure);
        booking.findViewById(R.id.nextBtn).performClick();
        settle(10);
        // Locale.US fixes the digits, and the default time zone matches the calendars', so the
        // days formatted here match the URL's.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        BaseWebViewDialog offer = find(booking.getSupportFragmentManager(), BaseWebViewDialog.class);
        assertNotNull("the offer did not open", offer);
        // The offer's URL argument must end with the check-in and check-out days as yyyy-MM-dd.
        assertTrue(offer.getArguments().getString("url_web_view_key").endsWith("&checkin=" + day.format(arrival.getTime()) + "&checkout=" + day.format(departure.getTime())));
        // dismissNow removes the dialog at once, so the later lookup cannot find this one.
        offer.dismissNow();

        // Leaving on the arrival day is a zero-night stay: refused like a departure before it.
        departure.add(Calendar.DATE, -1);
        // The departure is now the arrival's own day at 07:MM:00.100, eleven hours before the
        // arrival's time.
        pick(dates, false, departure);
        booking.findViewById(R.id.nextBtn).performClick();
        settle(10);
        // No offer dialog is shown for the zero-night stay.
        assertNull(find(booking.getSupportFragmentManager(), BaseWebViewDialog.class));
        ArrayList<View> shown = new ArrayList<>();
        // The latest toast's view is searched for the refusal text; exactly one matching view is
        // required.
        ShadowToast.getLatestToast().getView().findViewsWithText(shown,
                booking.getString(R.string.Your_departure_date_must_be_after_your_arrival_date), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    /**
     * Answers for the calendar of one side of the date pair: it gives the tapped day at the time
     * of day of the tap (DateRangePickerDialog.onDateSet).
     */
    private static void pick(TowDateFragment dates, boolean arrival, Calendar tapped) throws InterruptedException {
        // Passes the tapped instant in milliseconds, time of day included; true marks the arrival
        // side and false the departure side.
        dates.onDateSelected(tapped.getTimeInMillis(), arrival);
        // Lets the fragment handle the date before the next tap or click.
        settle(1);
    }

    @Test
    public void addToTripPutsThePoiIntoTheDay() throws InterruptedException {
        PoiFragment page = openPage("Le Lotus");
        // The outer toggle view group; the button that takes the click is its first child.
        ViewGroup toggle = page.getView().findViewById(R.id.isInTripTB2);
        // The toggle hands its id and its clicks to the button it holds.
        toggle.getChildAt(0).findViewById(R.id.isInTripTB2).performClick();
        settle(10);

        // The trip has no dates yet: they are asked first, then the day and period.
        ItineraryDateDialog tripDates = find(page.getChildFragmentManager(), ItineraryDateDialog.class);
        // The dates dialog appears because ZTRIP was emptied in startApp. Its create button gives
        // the trip dates before the day and period are chosen.
        tripDates.getView().findViewById(R.id.createYourItineraryBtn).performClick();
        settle(10);
        AddToTripDialog add = find(page.getChildFragmentManager(), AddToTripDialog.class);
        ((AlertDialog) add.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(10);

        // The visit row is trip 1, day 1, period 9 (Lunch) and POI 501, the ZIDMTRIP rather than
        // the Z_PK.
        assertEquals("1 1 9 501", rows("select ZTRIP, ZDAYNUMBER, ZPERIODTYPE, ZPOI from ZVISIT"));
        // Exactly one main trip exists with a start and end date set, and its Z_PK 1 is the trip
        // the visit points to.
        assertEquals("1", rows("select Z_PK from ZTRIP where ZISMAIN=1 and ZSTARTDATE>0 and ZENDDATE>0"));
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void passListShowsEachTourOnceAtItsLowestPrice() throws InterruptedException {
        GuideBrowserListPassTourActivity pass = openPassList();
        // The list is waited on until loaded and then laid out, so its adapter count and row texts
        // can be read.
        RecyclerView tours = layout(loaded(find(pass.findViewById(R.id.recyclerViewList), RecyclerView.class)));
        // There is one row, although the tour has two price rows: 140 in category 1 and 70 in
        // category 2.
        assertEquals(1, tours.getAdapter().getItemCount());
        // The row starts with the tour's name and ends with 70, the lower price, followed by the
        // "$" symbol of currency 10, whose rate is 1.
        assertTrue(texts(tours), texts(tours).startsWith("Lagoon Tour|") && texts(tours).endsWith("|70 $|"));
        // The pictures are not served here.
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.besides(GlideException.class));
    }

    @Test
    public void passListsDisplayAllSelectsTheToursTags() throws InterruptedException {
        // Tag 69, which openPassList links to the tour, starts unselected.
        sql("insert into ZTAG (ZIDMTRIP, ZNAME, ZISSELECTED) VALUES (?,?,?)", "69", "Pass", "0");
        GuideBrowserListPassTourActivity pass = openPassList();
        loaded(find(pass.findViewById(R.id.recyclerViewList), RecyclerView.class));
        PassTourListFragment list = find(pass.getSupportFragmentManager(), PassTourListFragment.class);
        // The display button opens the tag filter as a child fragment of the list.
        list.getView().findViewById(R.id.displayBtnLL).performClick();
        settle(10);
        find(list.getChildFragmentManager(), TagFilterFragment.class).getView().findViewById(R.id.displayAllBtn).performClick();
        settle(10);
        // Display all has set tag 69's ZISSELECTED to 1.
        assertEquals("1", rows("select ZISSELECTED from ZTAG where ZIDMTRIP=69"));
    }

    /** The guide home's restaurants, then their tour block: the tours of the pass that lead to the restaurant. */
    private static GuideBrowserListPassTourActivity openPassList() throws InterruptedException {
        // A tour of the pass (tag 69 while ancillary 4 is active) that leads to the restaurant,
        // for adults and for children, in the city's dollars; the importer writes ZHIDDEN 0 for each POI.
        sql("insert into ZANCILLARY (ZIDMTRIP, ZNAME, ZISACTIVE) VALUES (?,?,?)", "4", "Pass", "1");
        // Subject 12 is the tours subject, of type "tour".
        sql("INSERT INTO ZSUBJECT (ZSYMBOL,ZCOLOR,ZNAME,ZSORTKEYCONF,ZIDMTRIP,ZANCILLARY,ZTYPE,ZISACTIVE) VALUES (?,?,?,?,?,?,?,?)",
                "t", "#ef6c00", "Tours", "1", "12", "0", "tour", "1");
        // Places subject 12 in subject configuration 3 at position 2, after the restaurants.
        sql("insert into ZSUBJECTCONFITEM (ZSHOW_PICTURE,ZSUBJECTCONF,ZSUBJECT,ZSHOW_RATING,ZIDMTRIP,ZPOSITION) VALUES (?,?,?,?,?,?)", "1", "3", "12", "1", "71", "2");
        // Tour 503 is in city 5 and points to picture 603.
        sql("INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZISACTIVE, ZSUBJECT, ZCITY, ZPICTURE) VALUES (?,?,?,?,?,?,?)", "103", "503", "Lagoon Tour", "1", "12", "5", "603");
        sql("INSERT INTO ZPICTURE (ZIDMTRIP, ZPOI, ZIMAGEFILENAME) VALUES (?,?,?)", "603", "503", "tour.png");
        // Tags POI 503 with tag 69; ZMODELID takes the POI's ZIDMTRIP.
        sql("insert into ZMODELTAG (ZMODELID, ZMODELTYPE, ZTAG) VALUES (?,?,?)", "503", "poi", "69");
        // The relation runs from the tour 503 to Le Lotus 501.
        sql("insert into ZPOIRELATION (ZFROMPOI, ZTOPOI) VALUES (?,?)", "503", "501");
        // The adult and child prices go into two categories for the same tour.
        sql("insert into ZPOIPRICECATEGORY (ZPOI, ZPRICE, ZPRICECATEGORY) VALUES (?,?,?)", "503", "140", "1");
        sql("insert into ZPOIPRICECATEGORY (ZPOI, ZPRICE, ZPRICECATEGORY) VALUES (?,?,?)", "503", "70", "2");
        // Currency 10 is the city's; its "$" symbol and rate of 1 give the "70 $" that the list
        // shows.
        sql("insert into ZCURRENCY (ZIDMTRIP, ZNAME, ZLONGNAME, ZSYMBOL, ZRATE, ZISACTIVE) VALUES (?,?,?,?,?,?)", "10", "USD", "US dollar", "$", "1", "1");
        // Sets ZHIDDEN 0 on every POI, including the two written in startApp.
        sql("update ZPOI set ZHIDDEN=0");

        Application app = RuntimeEnvironment.getApplication();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new Intent(app, GuideActivity.class)).setup().get();
        settle(20);
        // Follows the same path as openPage, up to the restaurants list.
        row(guide.findViewById(R.id.recyclerViewList), "Restaurants").performClick();
        GuideBrowserListActivity subject = Robolectric.buildActivity(GuideBrowserListActivity.class, next(GuideBrowserListActivity.class)).setup().get();
        View tourBlock = subject.findViewById(R.id.tour_container_id);
        // The tour block is clicked only once waitFor sees it visible.
        waitFor(() -> tourBlock.getVisibility() == View.VISIBLE);
        tourBlock.performClick();
        // The pass list is built from the intent that next yields for its class.
        return Robolectric.buildActivity(GuideBrowserListPassTourActivity.class, next(GuideBrowserListPassTourActivity.class)).setup().get();
    }

    @Test
    public void pageShowsTheAddressOnceAndTheAlbumPagesThePictures() throws InterruptedException {
        for (String n : new String[] {"1", "2"}) {
            // Writes pictures 601 and 602 for Hotel Tiare (ZPOI 502) in English, at positions 1
            // and 2.
            sql("INSERT INTO ZPICTURE (ZIDMTRIP, ZPOI, ZIMAGEFILENAME, ZLANGUAGE, ZPOSITION) VALUES (?,?,?,?,?)", "60" + n, "502", "tiare" + n + ".png", "en", n);
        }
        PoiFragment page = openPage("Hotel Tiare");
        // The house number and the street appear together as one text, "12 Venus Point Road".
        assertTrue(texts(page.getView()), texts(page.getView()).contains("|12 Venus Point Road|"));

        // Tapping the picture opens the album as a child fragment of the page.
        page.getView().findViewById(R.id.pictureAttractionDescription).performClick();
        settle(20);
        View album = find(page.getChildFragmentManager(), PoiPhotoFragment.class).getView();
        TextView counter = album.findViewById(R.id.titleNumberOfPhotos);
        // The counter reads position over total, starting at the first of the two pictures.
        assertEquals("1/2", counter.getText().toString());
        album.findViewById(R.id.nextPictureRL).performClick();
        assertEquals("2/2", counter.getText().toString());
        album.findViewById(R.id.previousPictureRL).performClick();
        assertEquals("1/2", counter.getText().toString());
        // Glide errors are allowed because the picture files are not served.
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.besides(GlideException.class));
    }

    @Test
    public void pagerSharesTheCityAndCategoryAndMakesThePoisPostcard() throws InterruptedException {
        PoiFragment page = openPage("Hotel Tiare");
        // The share and postcard buttons are taken from the pager fragment's view, not from the
        // page's.
        View banner = find(page.getActivity().getSupportFragmentManager(), BasePoiPagerFragment.class).getView();
        banner.findViewById(R.id.shareBtn2).performClick();
        settle(20);
        // As with the notification page, the shared intent is the chooser's EXTRA_INTENT.
        Intent sent = shadowOf(page.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // Hotel Tiare shares Le Lotus's city 5 and category 8, so its line is the same.
        assertTrue(text, text.contains("Hotel Tiare\n\nPapeete | Seafood\n"));

        banner.findViewById(R.id.postcardBtn2).performClick();
        // The postcard activity is built from the intent that next yields for its class.
        PostCardActivity card = Robolectric.buildActivity(PostCardActivity.class, next(PostCardActivity.class)).setup().get();
        settle(20);
        // The postcard's content holds only the POI's name as text.
        assertEquals("Hotel Tiare|", texts(card.findViewById(android.R.id.content)));
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void placeIsRatedWithStarsAndItsReviewListed() throws InterruptedException {
        PoiFragment page = openPage("Hotel Tiare");
        page.getView().findViewById(R.id.rateItPoiDetailBtn).performClick();
        settle(10);
        View form = find(page.getChildFragmentManager(), RateReviewFragment.class).getView();
        RatingBarWithView stars = form.findViewById(R.id.ratingBarWV);
        // The rating bar holds one child view per star, five in all.
        assertEquals(5, stars.getChildCount());
        // Child 3 is the fourth star, which is listed as a rating of 4.0.
        stars.getChildAt(3).performClick();
        ((TextView) form.findViewById(R.id.nameET)).setText("Hina");
        ((TextView) form.findViewById(R.id.reviewET)).setText("Fresh fish");
        form.findViewById(R.id.saveBtn).performClick();
        settle(20);
        ReviewListFragment list = find(page.getChildFragmentManager(), ReviewListFragment.class);
        // The review list shows the review text, the rating and the reviewer's name, in that
        // order.
        assertTrue(texts(list.getView()), texts(list.getView()).contains("|Fresh fish|4.0|Hina|"));
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void favouritesDisplayAllSelectsEverySubjectAfterOneWasTurnedOff() throws InterruptedException {
        // Only Le Lotus is a favourite.
        sql("update ZPOI set ZFAVORITE=1 where ZIDMTRIP=501");
        Application app = RuntimeEnvironment.getApplication();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new Intent(app, GuideActivity.class)).setup().get();
        settle(20);
        // Opens the favourites list from the guide activity.
        DocumentHelper.showFavoriteList(guide);
        GuideBrowserListActivity favourites = Robolectric.buildActivity(GuideBrowserListActivity.class, next(GuideBrowserListActivity.class)).setup().get();
        settle(20);
        // The display button opens the subject dialog in the favourites activity's fragment
        // manager.
        favourites.findViewById(R.id.displayBtnLL).performClick();
        settle(10);
        View subjects = find(favourites.getSupportFragmentManager(), UserSubjectDialog.class).getView();
        // Restaurants turned off, then display all, in the same open dialog.
        row(layout(loaded(find(subjects, RecyclerView.class))), "Restaurants").performClick();
        settle(10);
        // Tapping the restaurants row has turned subject 7 off for the user.
        assertEquals("0", rows("select ZISSELECTEDBYUSER from ZSUBJECT where ZIDMTRIP=7"));
        subjects.findViewById(R.id.displayAllBtn).performClick();
        settle(10);
        // Display all, pressed in the same open dialog, turns subject 7 back on.
        assertEquals("1", rows("select ZISSELECTEDBYUSER from ZSUBJECT where ZIDMTRIP=7"));
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.besides(GlideException.class));
    }

    @Test
    public void addingThePoiTwiceToTheSameDayAndPeriodSaysItIsAlreadyThere() throws InterruptedException {
        PoiFragment page = openPage("Le Lotus");
        // The inner button is kept so it can be tapped again.
        View button = ((ViewGroup) page.getView().findViewById(R.id.isInTripTB2)).getChildAt(0).findViewById(R.id.isInTripTB2);
        button.performClick();
        settle(10);
        // The dates dialog appears only on the first add, while the trip has no dates.
        find(page.getChildFragmentManager(), ItineraryDateDialog.class).getView().findViewById(R.id.createYourItineraryBtn).performClick();
        settle(10);
        ((AlertDialog) find(page.getChildFragmentManager(), AddToTripDialog.class).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(10);
        // The first add writes the same visit as in addToTripPutsThePoiIntoTheDay.
        assertEquals("1 1 9 501", rows("select ZTRIP, ZDAYNUMBER, ZPERIODTYPE, ZPOI from ZVISIT"));

        // The same day and period again: nothing is written and the user is told why.
        button.performClick();
        settle(10);
        ((AlertDialog) find(page.getChildFragmentManager(), AddToTripDialog.class).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(10);
        // The table still holds the single visit.
        assertEquals("1 1 9 501", rows("select ZTRIP, ZDAYNUMBER, ZPERIODTYPE, ZPOI from ZVISIT"));
        ArrayList<View> shown = new ArrayList<>();
        // The latest toast must carry the message saying the POI is already in the trip for that
        // day and period.
        ShadowToast.getLatestToast().getView().findViewsWithText(shown,
                page.getString(R.string.This_point_of_interest_is_already_in_the_trip_for_this_day_and_this_period), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void sendMailAddressesThePoisEmail() throws InterruptedException {
        // Only Hotel Tiare gets an e-mail address, and the mail button depends on it.
        sql("update ZPOI set ZEMAIL=? where ZIDMTRIP=502", "stay@tiare.pf");
        PoiFragment page = openPage("Hotel Tiare");
        View mail = page.getView().findViewById(R.id.sendMailBtn);
        assertTrue("no mail button", mail.isShown());
        mail.performClick();
        // The started activity is read from the application's shadow.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The data is "mailto:" followed by the POI's ZEMAIL value.
        assertEquals("mailto:stay@tiare.pf", sent.getDataString());
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }
}
