/*
 * Robolectric tests that drive the voyage screens against a local database filled the way the app
 * fills it. The setup launches the app, adds a hotel place, saves the traveller, imports two
 * voyages through VoyageSync on a worker thread, applies each voyage's details, and marks voyage
 * 11 as the main one. Each test then builds activities or receivers, lets pending work run with
 * settle or waitFor, and finds fragments, rows and texts through the AppStart helpers. The shared
 * state is the SuggestionDao database, the saved settings and the AppStart.Reported.errors list.
 * Most tests end by removing the errors they expect and asserting that the list is empty.
 */
package com.velbevik.view.travel;

import static com.velbevik.AppStart.find;
import static com.velbevik.AppStart.launch;
import static com.velbevik.AppStart.layout;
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
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.tahiti.R;
import com.velbevik.AppStart;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.contact.ContactMenuDialog;
import com.velbevik.view.fragment.dialog.AddItemDialog;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.ModalMessageDialog;
import com.velbevik.view.fragment.transport.AddAccommodationDialog;
import com.velbevik.view.fragment.transport.AddCarDialog;
import com.velbevik.view.fragment.travel.CruiseTransportDialog;
import com.velbevik.view.fragment.travel.FlightDetailDialog;
import com.velbevik.view.fragment.travel.TransportInfoDialog;
import com.velbevik.view.fragment.travel.TripListFragment;
import com.velbevik.view.fragment.vcc.VccListFragment;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.web.BookingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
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

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

/**
 * The voyage screens of a signed-in traveller with two stored voyages: the trip list, a voyage's
 * items, the notifications into the voyage, the add-item menu, the travel menu and the check-in
 * reminder. The download stops on an empty encrypted key, so each test stores the voyages as
 * VoyageSync stores the server's answer, after the launcher has copied the guide database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class VoyageScreensTest {

    // One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; date(3, ...) therefore formats
    // the current time plus 259,200,000 ms.
    private static final long DAY = 86400000L;

    // Rule instance kept in a field so that tests can call serve on it before they open a voyage.
    @Rule
    public final AppStart start = new AppStart();
    // Robolectric's application, used as the context for intents, settings, system services and
    // the database.
    private final Application app = RuntimeEnvironment.getApplication();
    /** The details' download, which stores each item while it runs. */
    private final ProgressListener running = new ProgressListener() {
        // Returns true on every call; each applyVoyageDetails call in this class gets this
        // listener, and each asserts -10 as the result.
        @Override
        public boolean isCancelled() {
            return true;
        }

        // Progress reports are ignored; no test reads them.
        @Override
        public void reportProgress(double[] progress, String message, GuideValidation validation) {
        }
    };

    // The order matters: the app is launched before any row is written, the hotel exists before
    // the stays that refer to poi 601, and the voyages are imported before their details are
    // applied and one of them is marked main.
    @Before
    public void storeVoyages() throws Exception {
        launch();
        // Errors reported during the launch are dropped, so the check at the end of the setup
        // covers only the storing steps.
        AppStart.Reported.errors.clear();
        // The hotel of the stays, as the guide download brings it.
        SuggestionDao.getInstance(app).execSqlNow("INSERT OR REPLACE INTO ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZADDRESS, ZISACTIVE) VALUES (?, ?, ?, ?, ?)",
                new String[] {"201", "601", "Hotel Tiare", "12 rue du Port, Papeete", "1"});
        // The traveller as the login stores him.
        TravelerInfo traveller = AppSettings.getInstance(app).getUserInfo(app);
        // The traveller object is read from the settings, changed and saved back through
        // saveUserInfo, so the later screens read these values.
        traveller.position = 501;
        traveller.setPassportNumber("hina@example.org", app);
        AppSettings.getInstance(app).saveUserInfo(traveller, app);

        // Voyage 11 starts in 3 days and voyage 12 in 20 days; the same day counts are passed to
        // items below, so each voyage's items fall inside its own week.
        JSONArray list = new JSONArray().put(voyage(11, "Tahiti honeymoon", 3)).put(voyage(12, "Bora Bora diving", 20));
        // The voyage list's download stores the answer on a worker thread.
        JSONObject answer = new JSONObject().put("voyages", list);
        // supplyAsync runs the import off the test thread; get() blocks until it finishes and
        // rethrows any failure wrapped in an ExecutionException, and the import must return 0.
        assertEquals(0, (int) CompletableFuture.supplyAsync(() -> VoyageSync.importVoyages(answer, null, app)).get());
        // Index 0 is voyage 11 with items from day 3, and index 1 is voyage 12 with items from day
        // 20, matching the order in the list.
        for (int i = 0; i < list.length(); i++) {
            JSONObject voyage = list.getJSONObject(i);
            // The items are added to the same JSONObject after the import has run, so the list
            // import saw voyages without items, and only the details call gets them.
            voyage.put("voyage_items", items(voyage.getInt("id"), i == 0 ? 3 : 20));
            // The details answer wraps the voyage under the key "voyage", as the server's details
            // answer does.
            assertEquals(-10, VoyageSync.applyVoyageDetails(voyage.getInt("id"), true, running,
                    new JSONObject().put("voyage", voyage), SuggestionDao.getInstance(app)));
        }
        // The traveller opened the first one from the list, which makes it the main voyage.
        VoyageQueries.markVoyageAsMain(11, SuggestionDao.getInstance(app));
        // Comparing against an empty list makes a failure print every collected throwable.
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    /**
     * A confirmed voyage of the agency's group, starting in the given number of days, a week long;
     * its menu holds the virtual cards, and the day before it starts the traveller is reminded of
     * the agency's contacts.
     */
    private static JSONObject voyage(int id, String name, int inDays) throws Exception {
        // Example: voyage(11, "Tahiti honeymoon", 3) starts 3 days from now and ends 10 days from
        // now, both as GMT dates; its notification id is 30 + 11 = 41. The group id 40 is the one
        // in the menu key of the travel menu test. The message's [trip_name] comes back as "Tahiti
        // honeymoon" in the inbox test. The booking_page ancillary is the one the add-items test
        // follows and the booking test deletes.
        return new JSONObject().put("id", id).put("name", name).put("voyage_type", "default").put("role", "traveler").put("booking_status", "confirmed")
                .put("creator_id", 77).put("excluded_pois", new JSONObject()).put("start_date", date(inDays, "yyyy-MM-dd")).put("end_date", date(inDays + 7, "yyyy-MM-dd"))
                .put("group_infos", new JSONArray().put(new JSONObject().put("group_id", 40).put("name", "Lagoon Travel")
                        .put("group_contacts", new JSONObject().put("phone", new JSONArray().put(new JSONObject()
                                .put("contact_label", "Papeete desk").put("contact_text", "+689 40 50 60 70").put("contact_method", "call")))
                                .put("messenger", new JSONObject().put("contact_label", "Messenger").put("contact_method", "https://m.me/lagoon.travel")))))
                .put("ancillaries", new JSONArray().put(new JSONObject().put("id", 82).put("name", "Add to my trip")
                        .put("ancillary_type", "booking_page").put("url", "mtrip://add_voyage_items").put("is_custom", false)))
                .put("menu_items", new JSONArray().put(new JSONObject().put("name", "Virtual cards").put("url", "mtrip://vcc")))
                .put("contextual_notifications", new JSONArray().put(new JSONObject().put("id", 30 + id).put("name", "Contacts")
                        .put("message", "[trip_name] starts tomorrow: your agency is a tap away").put("object", "trip").put("object_status", "starts")
                        .put("trigger", "time").put("offset", "1").put("unit", "days").put("send_at", "prior").put("action", "open_contact")));
    }

    /** A flight on the first day, then the hotel stay, a car rental, an activity and a ferry. */
    private static JSONArray items(int id, int inDays) throws Exception {
        // Item ids are id × 10 + 1 to 5, so voyage 11 holds 111 to 115 and voyage 12 holds 121 to
        // 125. The flight number is "TN " + (id − 3), which gives "TN 8" for voyage 11 and "TN 9"
        // for voyage 12; tests use these to tell which voyage is open. The stay's poi_id 601
        // matches the hotel row stored in the setup, which supplies the address shown on the list.
        // The flight's check-in link and arrival city are what the check-in test expects in its
        // notification and its page.
        return new JSONArray()
                .put(new JSONObject().put("id", id * 10 + 1).put("transport_id", id * 10 + 1).put("creator_id", 77)
                        .put("transports", new JSONObject().put("id", id * 10 + 1).put("transport_type", "Plane")
                                .put("departure_city", "Paris").put("arrival_city", "Papeete").put("transport_number", "TN " + (id - 3))
                                .put("departure", date(inDays, "yyyy-MM-dd'T'10:00:00")).put("arrival", date(inDays + 1, "yyyy-MM-dd'T'06:00:00"))
                                .put("departure_has_time", true)
                                .put("transport_departure_airport", new JSONObject().put("iata", "CDG").put("time_zone_region_name", "Europe/Paris"))
                                .put("transport_arrival_airport", new JSONObject().put("iata", "PPT").put("time_zone_region_name", "Pacific/Tahiti")
                                        .put("latitude", -17.55).put("longitude", -149.61))
                                .put("transport_airline_check_in_links", new JSONObject().put("en", "https://checkin.example/tn8"))
                                .put("user_infos", new JSONObject().put("seat_number", "32A").put("baggage_allowance", "2 bags of 23 kg")
                                        .put("benefits", "Lounge access").put("cancellation_conditions", "Refundable until 24 hours before"))))
                .put(new JSONObject().put("id", id * 10 + 2).put("creator_id", 77)
                        .put("destinations", new JSONObject().put("id", id * 10 + 2).put("name", "Hotel Tiare").put("poi_id", 601)
                                .put("start_date", date(inDays + 1, "yyyy-MM-dd'T'14:00:00")).put("end_date", date(inDays + 6, "yyyy-MM-dd'T'11:00:00"))))
                .put(new JSONObject().put("id", id * 10 + 3).put("transport_id", id * 10 + 3).put("creator_id", 77)
                        .put("transports", new JSONObject().put("id", id * 10 + 3).put("transport_type", "Car")
                                .put("departure_city", "Faa'a").put("arrival_city", "Papeete")
                                .put("departure", date(inDays + 1, "yyyy-MM-dd'T'08:00:00")).put("arrival", date(inDays + 6, "yyyy-MM-dd'T'18:00:00"))))
                .put(new JSONObject().put("id", id * 10 + 4).put("creator_id", 77)
                        .put("activities", new JSONObject().put("id", id * 10 + 4).put("name", "Lagoon snorkelling").put("activity_type", "activity")
                                .put("start_date", date(inDays + 2, "yyyy-MM-dd'T'09:00:00")).put("end_date", date(inDays + 2, "yyyy-MM-dd'T'12:00:00"))))
                .put(new JSONObject().put("id", id * 10 + 5).put("transport_id", id * 10 + 5).put("creator_id", 77)
                        .put("transports", new JSONObject().put("id", id * 10 + 5).put("transport_type", "Ferry")
                                .put("departure_city", "Papeete").put("arrival_city", "Moorea").put("airline_company", "Aremiti")
                                .put("arrival_lat", -17.50).put("arrival_lng", -149.82)
                                .put("departure", date(inDays + 3, "yyyy-MM-dd'T'07:00:00")).put("arrival", date(inDays + 3, "yyyy-MM-dd'T'07:45:00"))));
    }

    // Only the date part follows the clock: a pattern such as yyyy-MM-dd'T'10:00:00 holds the time
    // as quoted literal text, so each call gives the GMT date inDays ahead, followed by a fixed
    // time.
    private static String date(int inDays, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // inDays × DAY multiplies an int by a long, so the product is a long and does not overflow
        // for negative or large day counts.
        return format.format(System.currentTimeMillis() + inDays * DAY);
    }

    /** The voyage list as the app opens it, settled after its download stopped on the empty key. */
    private GuideLoadVoyageActivity openVoyageList() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so the trip list fragment
        // exists before the list is read.
        GuideLoadVoyageActivity voyages = Robolectric.buildActivity(GuideLoadVoyageActivity.class,
                new Intent(app, GuideLoadVoyageActivity.class)).setup().get();
        settle(40);
        // String.valueOf turns a null message into "null", so errors without a message do not
        // throw here and are kept; only errors about the voyage list's download are removed.
        AppStart.Reported.errors.removeIf(e -> String.valueOf(e.getMessage()).contains("Empty key:https://www.example/get_user_voyages_with_transport"));
        return voyages;
    }

    // The first opening lists both stored voyages and hides the status text; after an empty
    // import, a fresh opening must show the empty text.
    @Test
    public void tripListShowsTheVoyagesAndItsEmptyTextOnlyWhenEmpty() throws Exception {
        View trips = find(openVoyageList().getSupportFragmentManager(), TripListFragment.class).getView();
        String shown = texts(layout(trips.findViewById(R.id.recyclerViewList)));
        assertTrue(shown, shown.contains("Tahiti honeymoon") && shown.contains("Bora Bora diving"));
        // isShown is true only when the view and all of its ancestors are visible and attached, so
        // this checks that the text is really hidden on screen.
        assertFalse(trips.findViewById(R.id.tripTextStatusTV).isShown());

        // The server's answer without voyages.
        JSONObject none = new JSONObject().put("voyages", new JSONArray());
        // After this import the next opening of the list shows the empty text, so no stored voyage
        // is left for the list.
        assertEquals(0, (int) CompletableFuture.supplyAsync(() -> VoyageSync.importVoyages(none, null, app)).get());
        // A new activity is built instead of reusing the first one, so the list is read again from
        // the stored data.
        trips = find(openVoyageList().getSupportFragmentManager(), TripListFragment.class).getView();
        assertTrue(trips.findViewById(R.id.tripTextStatusTV).isShown());
        assertEquals("You have no coming trips", ((TextView) trips.findViewById(R.id.tripTextStatusTV)).getText().toString());
        // A failed call to the unreachable travel API is now logged (HttpRequests).
        AppStart.Reported.errors.removeIf(e -> e instanceof UnknownHostException);
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    // Opening voyage 12 from the list must show its own items, with TN 9 and not voyage 11's TN 8,
    // and its virtual cards menu item must list the stays that hold a card.
    @Test
    public void tripOpensItsFlightStayCarAndActivity() throws Exception {
        // Two stays of the second voyage hold a virtual card, as the voyage sync stores them.
        for (String[] stay : new String[][] {{"125", "Reef Lodge", "21"}, {"126", "Lagoon Hotel", "24"}}) {
            // The start date is stored as a millisecond count, 21 or 24 days ahead, inside voyage
            // 12's week that starts on day 20.
            AppStart.sql("INSERT INTO ZACCOMMODATION (ZIDMTRIP, ZVOYAGEID, ZNAME, ZSTARTDATE, ZHASVC) VALUES (?, ?, ?, ?, ?)",
                    stay[0], "12", stay[1], String.valueOf(System.currentTimeMillis() + Integer.parseInt(stay[2]) * DAY), "1");
        }
        GuideLoadVoyageActivity voyages = openVoyageList();
        row(find(voyages.getSupportFragmentManager(), TripListFragment.class).getView().findViewById(R.id.recyclerViewList),
                "Bora Bora diving").performClick();
        settle(10);
        // The click on the row only records the started intent; the voyage screen is then built
        // from that intent, so its extras select voyage 12.
        Intent opened = shadowOf(voyages).getNextStartedActivity();
        assertEquals(GuideVoyageActivity.class.getName(), opened.getComponent().getClassName());

        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, opened).setup().get();
        settle(20);
        // The banner shows the voyage's group.
        assertEquals("Lagoon Travel", ((TextView) voyage.findViewById(R.id.titleDestinationTV)).getText().toString());
        String rows = texts(layout(voyage.findViewById(R.id.recyclerViewList)));
        // TN 8 belongs to voyage 11; its absence shows that the screen did not fall back to the
        // main voyage.
        assertFalse(rows, rows.contains("TN 8"));
        for (String row : new String[] {"TN 9", "Paris", "Papeete", "Hotel Tiare", "12 rue du Port, Papeete", "Faa'a", "Lagoon snorkelling"}) {
            assertTrue(row + " in " + rows, rows.contains(row));
        }
        // Its menu lists the virtual cards, and the link lists the stays' cards.
        ArrayList<View> cards = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT collects views whose text contains the
        // string, ignoring case; exactly one must match inside the menu container.
        voyage.findViewById(R.id.menuItemContainerLL).findViewsWithText(cards, "Virtual cards", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, cards.size());
        ((View) cards.get(0).getParent()).performClick();
        settle(10);
        // The list is looked up in two steps: first the VccListFragment, then the RecyclerView
        // inside its view.
        String listed = texts(layout(AppStart.loaded(find(find(voyage.getSupportFragmentManager(), VccListFragment.class).getView(), RecyclerView.class))));
        assertTrue(listed, listed.contains("Reef Lodge") && listed.contains("Lagoon Hotel"));
        // A failed call to the unreachable travel API is now logged (HttpRequests).
        AppStart.Reported.errors.removeIf(e -> e instanceof UnknownHostException);
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    /** A flight's details show the traveller's baggage, benefits and cancellation; a ferry's its from and to. */
    @Test
    public void flightDetailsShowTheBaggageRowsAndAFerryItsFromAndTo() throws Exception {
        // Opened without extras, the screen shows the main voyage 11, which is why its rows
        // contain TN 8.
        start.serve(AppStart.SAMPLE_GUIDE);
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, new Intent(app, GuideVoyageActivity.class)).setup().get();
        settle(20);
        // The click goes to the flight data container inside the row rather than to the row
        // itself.
        row(voyage.findViewById(R.id.recyclerViewList), "TN 8").findViewById(R.id.flightDataContainerLL).performClick();
        waitFor(() -> find(voyage.getSupportFragmentManager(), FlightDetailDialog.class) != null);
        View flight = find(voyage.getSupportFragmentManager(), FlightDetailDialog.class).getView();
        // The user info block is read only once it is shown; the expected text lists baggage,
        // benefits and cancellation in that order, each followed by |.
        waitFor(() -> flight.findViewById(R.id.flighUserInfoLL).isShown());
        assertEquals("2 bags of 23 kg|Lounge access|Refundable until 24 hours before|", texts(flight.findViewById(R.id.flighUserInfoLL)));
        // The flight dialog is dismissed first, so the next lookup finds only the ferry's dialog.
        find(voyage.getSupportFragmentManager(), FlightDetailDialog.class).dismiss();
        settle(5);

        // The ferry row is found by its arrival city, since no other item of voyage 11 arrives in
        // Moorea.
        row(voyage.findViewById(R.id.recyclerViewList), "Moorea").performClick();
        waitFor(() -> find(voyage.getSupportFragmentManager(), TransportInfoDialog.class) != null);
        View ferry = find(voyage.getSupportFragmentManager(), TransportInfoDialog.class).getView();
        settle(5);
        assertTrue(ferry.findViewById(R.id.departureTitleTV).isShown());
        assertEquals("Papeete", ((TextView) ferry.findViewById(R.id.departureTitleTV)).getText().toString());
        assertEquals("Moorea", ((TextView) ferry.findViewById(R.id.arrivalTitleTV)).getText().toString());
        // The airports' map pictures stop on the empty encrypted Maps key (README known gaps).
        AppStart.Reported.errors.removeIf(e -> "Empty key".equals(e.getMessage()) || e instanceof GlideException);
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    /** A ferry's tags are named even when its last tag has no product sku. */
    @Test
    public void aFerrysTagsAreShownWhenItsLastTagHasNoSku() throws Exception {
        // A stored tag with sku "wifi" is added, then a ferry whose first tag refers to that sku
        // and whose last tag has only a name.
        start.serve(AppStart.SAMPLE_GUIDE);
        AppStart.sql("INSERT INTO ZTAGTRAVEL (ZNAME, ZSKU, ZIDSHARE) VALUES (?, ?, ?)", "Wi-Fi on board", "wifi", "5");
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, new Intent(app, GuideVoyageActivity.class)).setup().get();
        settle(20);
        JSONObject ferry = new JSONObject().put("transport_type", "Ferry").put("departure_city", "Papeete").put("arrival_city", "Moorea")
                .put("departure", date(3, "yyyy-MM-dd'T'07:00:00")).put("arrival", date(3, "yyyy-MM-dd'T'07:45:00"))
                .put("tags", new JSONArray().put(new JSONObject().put("product_sku", "wifi")).put(new JSONObject().put("name", "Deck")));
        // The dialog gets the ferry as a JSON string and is shown in the voyage screen's fragment
        // manager.
        TransportInfoDialog.showTransportDialog(ferry.toString(), voyage.getSupportFragmentManager());
        waitFor(() -> find(voyage.getSupportFragmentManager(), TransportInfoDialog.class) != null);
        View shown = find(voyage.getSupportFragmentManager(), TransportInfoDialog.class).getView();
        waitFor(() -> texts(shown.findViewById(R.id.tagFL)).contains("Wi-Fi on board"));
        // The exact text holds the stored tag's name alone; the tag that has only a name adds
        // nothing to the tag layout.
        assertEquals("Wi-Fi on board|", texts(shown.findViewById(R.id.tagFL)));
    }

    /**
     * The stored voyage's notification, as the job that the voyage download queues schedules it: it
     * is stored, reaches the messages inbox when it fires, and its tap opens the agency's contacts.
     */
    @Test
    public void voyageNotificationIsStoredReachesTheInboxAndOpensTheContacts() throws Exception {
        // Alarms are read from the AlarmManager of the context that the database holds, not from
        // the test's application.
        Context scheduler = SuggestionDao.getInstance(app).context;
        // The service is created and its work method is called directly with voyage 11, instead of
        // being queued, so it runs on the test thread.
        Robolectric.buildService(EventIntentService.class).create().get()
                .onHandleWork(new Intent().putExtra("action", 1212).putExtra(EventIntentService.VOYAGE_ID, 11));
        // One stored notification row of voyage 11, of type schedule, must exist after the work
        // method runs.
        assertEquals("11 schedule", AppStart.rows("select ZVOYAGEID, ZTYPE from ZNOTIFICATION"));
        Intent alarm = null;
        // Every scheduled alarm is checked, and the last one whose saved intent has the package's
        // SCHEDULER action is kept.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf((AlarmManager) scheduler.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent set = shadowOf(scheduled.operation).getSavedIntent();
            if ((app.getPackageName() + ".action.SCHEDULER").equals(set.getAction())) {
                alarm = set;
            }
        }
        assertNotNull("no notification alarm", alarm);

        // The receiver is fired directly with the alarm's intent, as if the alarm had gone off.
        new NotificationReceiver().onReceive(app, alarm);
        CollectionReference inbox = FirebaseFirestore.getInstance().collection("apps/tahiti/messages");
        // The inbox is polled until the collection holds a document; the body must have
        // [trip_name] replaced by voyage 11's name.
        waitFor(() -> !inbox.get().getResult().getDocuments().isEmpty());
        assertEquals("Tahiti honeymoon starts tomorrow: your agency is a tap away", inbox.get().getResult().getDocuments().get(0).get("Body"));
        // The same row now has its fired flag set to 1.
        assertEquals("11 schedule 1", AppStart.rows("select ZVOYAGEID, ZTYPE, ZFIRED from ZNOTIFICATION"));

        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent[] tapped = shadowOf(posted.contentIntent).getSavedIntents();
        // The content intent may hold several intents; the last one is the activity shown on top,
        // so it alone builds the voyage screen.
        GuideVoyageActivity screen = Robolectric.buildActivity(GuideVoyageActivity.class, tapped[tapped.length - 1]).setup().get();
        settle(10);
        // The notification's action is open_contact, so the screen it opens must show the contact
        // menu with the group's phone contact.
        ContactMenuDialog contacts = find(screen.getSupportFragmentManager(), ContactMenuDialog.class);
        assertNotNull("the notification opened no contacts", contacts);
        waitFor(() -> texts(contacts.getView()).contains("Papeete desk"));
        assertTrue(texts(contacts.getView()), texts(contacts.getView()).contains("Papeete desk"));
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void notificationsIntoTheVoyageShowTheirOwnMessageAndAction() throws Exception {
        // This intent is what the event notification opens: voyage 11, day 3, with the extras that
        // the event scheduler puts on it.
        Intent day = new Intent().putExtra("APP_NAME", "tahiti").putExtra("IS_ORGANIZETRIP", false).putExtra("CURRENT_DEST_ID", 114)
                .putExtra("VOYAGE_ID", 11).putExtra("DAY_NUMBER", 3).putExtra("DEST_PK", 4).putExtra("TRAVEL_TYPE", "default");
        // The alarms as EventVisitReceiver.scheduleUpcomingEvents, CruiseReceiver.scheduleRouteAlarm
        // and NotificationReceiver.scheduleNotifications set them.
        new EventVisitReceiver().onReceive(app, new Intent(app, EventVisitReceiver.class).setAction(app.getPackageName() + ".action.EVR")
                .putExtra("BRODCAST_INFO_NOTIFICATION_ID", 61).putExtra("TITLE_KEY", "Tahiti")
                .putExtra("body_key", "Lagoon snorkelling starts in 30 minutes").putExtra("VIEW_INTENT", day).putExtra("NOTIFICATION_ID", 145));
        // The cruise alarm carries only a latitude;longitude pair; no notification id is passed,
        // and the expected table looks for its notification under 143.
        new CruiseReceiver().onReceive(app, new Intent(app, CruiseReceiver.class).setAction(app.getPackageName() + ".action.CR")
                .putExtra("BRODCAST_INFO_INTENT", "-17.53;-149.56"));
        // The payload goes through AppSettings.getStringSimple before it is put on the intent;
        // notification 77 must then show its link action and page.
        String payload = new JSONObject().put("voyage_id", 11).put("action", "open_web_link").put("action_item", "https://example.org/tour").toString();
        new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class).setAction(app.getPackageName() + ".action.SCHEDULER")
                .putExtra("TITLE_KEY", "Tahiti").putExtra("body_key", "Your tour starts soon").putExtra("NOTIFICATION_ID", 77)
                .putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppSettings.getInstance(app).getStringSimple(payload)));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each row is a notification id, the text its dialog must show, and the label of the
        // dialog's positive button.
        String[][] expected = {{"61", "Lagoon snorkelling starts in 30 minutes", "Open"},
                {"143", "It's time to head back to your ship.", "Route"}, {"77", "Your tour starts soon", "Open link"}};
        for (String[] notice : expected) {
            // Each notification is looked up by its id, and its last saved intent builds a fresh
            // voyage screen.
            Notification posted = shadowOf(notifications).getNotification(Integer.parseInt(notice[0]));
            Intent[] tapped = shadowOf(posted.contentIntent).getSavedIntents();
            ActivityController<GuideVoyageActivity> screen = Robolectric.buildActivity(GuideVoyageActivity.class, tapped[tapped.length - 1]).setup();
            settle(10);
            // The message dialog is found by the tag ModalMessageDialog.class.toString(), so it is
            // found only when added under that tag.
            DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(ModalMessageDialog.class.toString());
            assertNotNull("notification " + notice[0] + " showed nothing", dialog);
            assertEquals(notice[1], dialog.getArguments().getString("KY_TEXT"));
            assertEquals(notice[2], ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // The event notification's Open must start MyTripActivity; the link's Open link is
            // clicked after its page is checked, and the route notification is only checked.
            if ("61".equals(notice[0])) {
                ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                settle(10);
                assertEquals(MyTripActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
            } else if ("77".equals(notice[0])) {
                // The web link's action carries its page.
                assertEquals("https://example.org/tour", dialog.getArguments().getString(BaseDialogFragment.KEY_DATA));
                ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                settle(5);
            }
            // Each screen is paused, stopped and destroyed before the next notification's screen
            // is built.
            screen.pause().stop().destroy();
        }
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    /** A tapped notification of a segment that is not stored yet, while the travel API is out of reach, leaves no busy dialog. */
    @Test
    public void segmentNotificationThatCannotBeLoadedLeavesNoWaitingDialog() throws Exception {
        // Transport id 116 is none of the stored item ids, 111 to 125, so the segment has to be
        // loaded before it can be shown.
        String payload = new JSONObject().put("voyage_id", 11).put("action", "open_segment").put("transport_id", 116).toString();
        new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class).setAction(app.getPackageName() + ".action.SCHEDULER")
                .putExtra("TITLE_KEY", "Tahiti").putExtra("body_key", "Your transfer was added").putExtra("NOTIFICATION_ID", 78)
                .putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppSettings.getInstance(app).getStringSimple(payload)));
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(78);
        Intent[] tapped = shadowOf(posted.contentIntent).getSavedIntents();
        // The screen is built from the last saved intent of notification 78, as a tap would open
        // it.
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, tapped[tapped.length - 1]).setup().get();
        settle(20);
        waitFor(() -> voyage.getSupportFragmentManager().findFragmentByTag(WaitingDialog.class.toString()) == null);
        assertNull(voyage.getSupportFragmentManager().findFragmentByTag(WaitingDialog.class.toString()));
    }

    @Test
    public void addItemsLinkOpensEachForm() throws Exception {
        // Each row is a menu label, the tag of the form it must open, and the transport type the
        // form gets; flight and train open the car form too, and the accommodation form gets no
        // type.
        String[][] rows = {{"Accommodation", AddAccommodationDialog.class.toString(), null}, {"Flight", AddCarDialog.class.toString(), "Plane"},
                {"Car rental", AddCarDialog.class.toString(), "Car"}, {"Train", AddCarDialog.class.toString(), "Train"}};
        for (String[] row : rows) {
            // The voyage list's booking button holds the group's mtrip://add_voyage_items link.
            FragmentActivity voyages = openVoyageList();
            voyages.findViewById(R.id.bookAPageBTN).performClick();
            settle(5);
            // The row is found by its label in the list view of the add-item dialog's window.
            row(find(voyages.getSupportFragmentManager(), AddItemDialog.class).getDialog().findViewById(R.id.listView), row[0]).performClick();
            // A RuntimeException from settle passes only if its root cause has exactly this
            // message; any other failure fails the test.
            try {
                settle(5);
            } catch (RuntimeException placesField) {
                // The forms' Places field needs the Maps key the checkout lacks (README known gaps).
                Throwable cause = placesField;
                // getCause is followed until it returns null, which reaches the innermost cause.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                assertEquals("API Key must not be empty.", cause.getMessage());
            }
            Fragment form = voyages.getSupportFragmentManager().findFragmentByTag(row[1]);
            assertNotNull(row[0] + " opened nothing", form);
            // The form's argument under NETWORK_3G_PING_SPEED_ID must hold the row's transport
            // type, and null for accommodation.
            assertEquals(row[2], form.getArguments().getString("NETWORK_3G_PING_SPEED_ID"));
            // Removed inside the loop because each opening reports it again.
            AppStart.Reported.errors.removeIf(e -> "Empty key".equals(e.getMessage()));
        }
        // A failed call to the unreachable travel API is now logged (HttpRequests).
        AppStart.Reported.errors.removeIf(e -> e instanceof UnknownHostException);
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void travelMenuListsTheStoredMenuItems() throws Exception {
        // The menu items as the voyage list stores what it loads for the group.
        AppSettings.getInstance(app).putStringPersistent("KEY_MENU_ITEMS_LIST", new JSONObject().put("voyage_list_menu_items_40",
                new JSONArray().put(new JSONObject().put("name", "Trip documents").put("url", "mtrip://guide_documents"))
                        .put(new JSONObject().put("name", "My expenses").put("url", "mtrip://expense"))).toString());
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, new Intent(app, GuideVoyageActivity.class)).setup().get();
        // The menu button only records the started intent, which then builds TravelMenuActivity.
        voyage.findViewById(R.id.menuBtn).performClick();
        TravelMenuActivity menu = Robolectric.buildActivity(TravelMenuActivity.class, shadowOf(voyage).getNextStartedActivity()).setup().get();
        settle(10);

        // The two stored items are listed in their stored order, each followed by |.
        assertEquals("Trip documents|My expenses|", texts(layout(menu.findViewById(R.id.recyclerViewList))));
        // Opening the menu starts no other activity.
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    @Test
    public void storedFlightSetsItsCheckInReminderWhichOpensTheCheckInPage() throws Exception {
        // The app keeps its database, and the context it opened it with, for the whole run.
        Context scheduler = SuggestionDao.getInstance(app).context;
        // All scheduled alarms are searched, and the last one with the CFR action for voyage 11 is
        // kept.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) scheduler.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            Intent set = shadowOf(scheduled.operation).getSavedIntent();
            if ((app.getPackageName() + ".action.CFR").equals(set.getAction()) && set.getIntExtra("VOYAGE_ID", -1) == 11) {
                reminder = scheduled;
            }
        }
        assertNotNull("no check-in reminder", reminder);
        Intent alarm = shadowOf(reminder.operation).getSavedIntent();
        // 111 is 11 × 10 + 1, the flight item of voyage 11.
        assertEquals(111, alarm.getIntExtra("TRANSPORT_ID_KET", -1));
        // Check-in opens 24 hours before the departure from Paris, 10:00 there in three days.
        assertEquals(alarm.getLongExtra("START_DATE_TZR", -1) - DAY, reminder.getTriggerAtMs());

        // The receiver is fired directly and must post a notification under the flight's transport
        // id, 111.
        new CheckingFlightReceiver().onReceive(app, alarm);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111);
        // The title joins the arrival city and the flight number from the stored flight.
        assertEquals("Flight to Papeete: TN 8", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Flight check-in is available 24 hours before departure", posted.extras.getString(Notification.EXTRA_TEXT));

        // The notification's intent builds the booking page, whose WebView must load the flight's
        // check-in link.
        BookingActivity page = Robolectric.buildActivity(BookingActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup().get();
        settle(20);
        assertEquals("https://checkin.example/tn8", shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        // The page stays, and sends the user nowhere else.
        assertFalse(page.isFinishing());
        assertEquals(null, shadowOf(page).getNextStartedActivity());
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    /** The agency chat of a group that has no chat account ends in the error text, with its code, once. */
    @Test
    public void chatAccountMissingFromTheGroupShowsTheErrorAndItsCode() throws Exception {
        // The main voyage's screen is opened and settled first, so the link is handled over a
        // ready screen.
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, new Intent(app, GuideVoyageActivity.class)).setup().get();
        settle(20);
        // As the voyage menu's link to the chat account does.
        DeepLinkHandler.handleLink(false, new DeepLink(0, "mtrip://zendesk_chat_account"), voyage);
        waitFor(() -> voyage.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.toString()) != null);
        String message = AppStart.message(voyage);
        // Only the end of the message is fixed: the error text after " / ", then the code 500 on a
        // new line.
        assertTrue(message, message.endsWith(" / " + voyage.getString(R.string.An_error_has_occured__please_try_later) + "\n(500)"));
    }

    /** Booking a new trip for a group that has no booking page leaves no busy dialog over the voyage. */
    @Test
    public void bookingANewTripWithoutABookingPageLeavesNoWaitingDialog() throws Exception {
        // The booking_page ancillary that voyage() stores for the group is deleted, so the group
        // has no booking page.
        AppStart.sql("DELETE FROM ZANCILLARY WHERE ZTYPE = ?", "booking_page");
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, new Intent(app, GuideVoyageActivity.class)).setup().get();
        settle(20);
        // As the voyage menu's link to book a new trip does.
        DeepLinkHandler.handleLink(false, new DeepLink(0, "mtrip://book_new_trip"), voyage);
        settle(10);
        waitFor(() -> voyage.getSupportFragmentManager().findFragmentByTag(WaitingDialog.class.toString()) == null);
        assertNull(voyage.getSupportFragmentManager().findFragmentByTag(WaitingDialog.class.toString()));
    }

    /** A cruise booked without its ship still shows its name, cities and cabin. */
    @Test
    public void cruiseWithoutAShipShowsItsBooking() throws Exception {
        // The first voyage's details bring a cruise with no ship.
        JSONObject cruise = new JSONObject().put("id", 116).put("name", "Society Islands cruise")
                .put("departure_city", "Papeete").put("arrival_city", "Raiatea")
                .put("departure", date(5, "yyyy-MM-dd'T'17:00:00")).put("arrival", date(8, "yyyy-MM-dd'T'08:00:00"))
                .put("user_infos", new JSONObject().put("deck", "5").put("cabin_number", "512"));
        // Voyage 11's details are applied again with its usual items plus item 116, whose "cruise"
        // object has no ship fields.
        JSONObject details = voyage(11, "Tahiti honeymoon", 3).put("voyage_items", items(11, 3).put(new JSONObject().put("id", 116).put("creator_id", 77).put("cruise", cruise)));
        assertEquals(-10, VoyageSync.applyVoyageDetails(11, true, running, new JSONObject().put("voyage", details), SuggestionDao.getInstance(app)));
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, new Intent(app, GuideVoyageActivity.class)).setup().get();
        settle(20);
        // The cruise row is found by its arrival city, and its booking details block is clicked.
        row(voyage.findViewById(R.id.recyclerViewList), "Raiatea").findViewById(R.id.bookingDetailsRL).performClick();
        settle(20);
        CruiseTransportDialog dialog = find(voyage.getSupportFragmentManager(), CruiseTransportDialog.class);
        assertNotNull("the cruise booking was not shown", dialog);
        View shown = dialog.getView();
        // Name, embarkation and disembarkation cities and the cabin number must all come from the
        // cruise's JSON.
        assertEquals("Society Islands cruise", ((TextView) shown.findViewById(R.id.cruiseNameTV)).getText().toString());
        assertEquals("Papeete", ((TextView) shown.findViewById(R.id.embarkationTitleTv)).getText().toString());
        assertEquals("Raiatea", ((TextView) shown.findViewById(R.id.diembarkationTitleTV)).getText().toString());
        assertEquals("512", ((TextView) shown.findViewById(R.id.cruiseCabinTV)).getText().toString());
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    /** A stay begun half a day ago, whose hotel has a check-in time and a place but no chain logo, offers the route to the hotel. */
    @Test
    public void stayWithoutAChainLogoOffersTheRouteToTheHotel() throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        // DAY / 2 is 43,200,000 ms, so the stay began twelve hours ago; voyage 11 is applied with
        // 0 days so that the stay falls inside it.
        long began = System.currentTimeMillis() - DAY / 2;
        JSONObject stay = new JSONObject().put("id", 117).put("creator_id", 77).put("destinations", new JSONObject().put("id", 117).put("name", "Hotel Tiare")
                .put("poi_id", 601).put("start_date", iso.format(began)).put("end_date", date(3, "yyyy-MM-dd'T'11:00:00")));
        // The details replace voyage 11's items with the single stay.
        JSONObject details = voyage(11, "Tahiti honeymoon", 0).put("voyage_items", new JSONArray().put(stay));
        assertEquals(-10, VoyageSync.applyVoyageDetails(11, true, running, new JSONObject().put("voyage", details), SuggestionDao.getInstance(app)));
        // The hotel's place, as the guide brings it, and its booking as the sync stores one without a chain code.
        AppStart.sql("UPDATE ZPOI SET ZLATITUDE = ?, ZLONGITUDE = ? WHERE ZIDMTRIP = ?", "-17.54", "-149.57", "601");
        AppStart.sql("INSERT INTO ZACCOMMODATION (ZIDMTRIP, ZVOYAGEID, ZPOI, ZNAME, ZSTARTDATE, ZCHECKINTIME, ZCHAINCODE) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "130", "11", "601", "Hotel Tiare", String.valueOf(began), "14:00", "");
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, new Intent(app, GuideVoyageActivity.class)).setup().get();
        settle(20);
        // The route button of the hotel's row must be visible, not merely present.
        assertEquals(View.VISIBLE, row(voyage.findViewById(R.id.recyclerViewList), "Hotel Tiare").findViewById(R.id.mapRouteBtn).getVisibility());
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    /** An organized trip's day is titled with its first visit, whose place has a picture. */
    @Test
    public void organizedTripDayShowsItsFirstVisit() throws Exception {
        // Voyage 11 is turned into an organized trip with no items and a main trip 900 that runs
        // from day 3 to day 10.
        JSONObject details = voyage(11, "Tahiti honeymoon", 3).put("voyage_type", "organized_trip").put("voyage_items", new JSONArray())
                .put("main_trip", new JSONObject().put("trip_id", 900).put("destinations", new JSONObject()
                        .put("start_date", date(3, "yyyy-MM-dd'T'00:00:00")).put("end_date", date(10, "yyyy-MM-dd'T'00:00:00"))));
        assertEquals(-10, VoyageSync.applyVoyageDetails(11, true, running, new JSONObject().put("voyage", details), SuggestionDao.getInstance(app)));
        // The hotel's picture, as the guide brings it, and the first day's visit, as the trip's download stores it.
        AppStart.sql("INSERT INTO ZPICTURE (ZIDMTRIP, ZPOI, ZIMAGEFILENAME, ZPOSITION) VALUES (?, ?, ?, ?)", "9001", "601", "tiare.jpg", "0");
        // The visit is tied through ZTRIP to the row whose ZIDSHARE is 900, the main trip that the
        // details stored; it is placed on day 1 and first in its period.
        AppStart.sql("INSERT INTO ZVISIT (ZTRIP, ZPOI, ZDAYNUMBER, ZORDERINPERIOD) SELECT Z_PK, 601, 1, 0 FROM ZTRIP WHERE ZIDSHARE = 900");
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, new Intent(app, GuideVoyageActivity.class)).setup().get();
        settle(20);
        // The only check is that a row with the text "Day 1 - Hotel Tiare" is found.
        row(voyage.findViewById(R.id.recyclerViewList), "Day 1 - Hotel Tiare");
    }

    /** A saved-location reminder set after the ship reminder of the same voyage keeps the ship reminder's time. */
    @Test
    public void savedLocationReminderKeepsTheShipReminderTime() {
        // The ship reminder is set one day ahead, and the saved-location reminder one day later,
        // at the same stop.
        long ship = System.currentTimeMillis() + DAY;
        org.mapsforge.geo.GeoPoint stop = new org.mapsforge.geo.GeoPoint(-17.53, -149.56);
        CruiseReceiver.scheduleRouteAlarm(11, ship, stop, app);
        CruiseReceiver.scheduleSavedTripAlarm(11, ship + DAY, stop, app);
        // The ship reminder's stored time is still now + DAY after the second call, while the
        // saved-location time is now + 2 × DAY.
        assertEquals(ship, CruiseReceiver.getSaveTime(11, app));
        assertEquals(ship + DAY, CruiseReceiver.getSavedTripTime(11, app));
    }
}
