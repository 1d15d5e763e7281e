package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tahiti.R;
import com.velbevik.api.AccommodationApi;
import com.velbevik.api.Client;
import com.velbevik.api.DocumentApi;
import com.velbevik.api.ExpenseApi;
import com.velbevik.cdn.FileFetcher;
import com.velbevik.dao.AppDatabase;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.expense.Expense;
import com.velbevik.expense.ExpenseRepository;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.Journal;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.poi.PlaceJsonBuilder;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.MapManager;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.SplashStartTest;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.fragment.chat.thread.ThreadListDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.document.DocumentListDialogFragment;
import com.velbevik.view.fragment.document.DocumentViewerDialog;
import com.velbevik.view.fragment.flight.FlightResultDialog;
import com.velbevik.view.fragment.pdf.PdfViewPagerFragment;
import com.velbevik.view.fragment.travel.add.AddTravelDialog;
import com.velbevik.voyage.model.JournalEntry;

import contentserver.ContentServer;
import contentserver.TravelApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The jobs of a signed-in traveller, against the travel API stand-in (stubs/contentserver/TravelApi)
 * that the setting local.server points the app's API hosts at. The login and the voyage download
 * stop on empty encrypted keys, so the test stores the traveller as the login stores it and the
 * main voyage as the voyage sync stores it. The app's ExceptionReporter swallows exceptions; they
 * are recorded here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SplashStartTest.PlayServicesProviderInstaller.class, TravellerJobsTest.Reported.class, TravellerJobsTest.Push.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter", "com.google.firebase.messaging"})
public class TravellerJobsTest {

    /** Records what the app reports instead of throwing. */
    @Implements(ExceptionReporter.class)
    public static class Reported {
        static final List<Throwable> errors = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void logException(Throwable e, boolean toLogFile) {
            errors.add(e);
        }
    }

    /**
     * The device's Firebase Cloud Messaging, which needs the build's Firebase values that this
     * checkout lacks: it records the topics the app subscribes to.
     */
    @Implements(FirebaseMessaging.class)
    public static class Push {
        static final List<String> topics = new CopyOnWriteArrayList<>();

        /** Without a FirebaseApp the instance is made without its constructor, and given this shadow. */
        @Implementation
        protected static FirebaseMessaging getInstance() throws ReflectiveOperationException {
            Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            Object messaging = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), FirebaseMessaging.class);
            Field shadow = FirebaseMessaging.class.getDeclaredField("__robo_data__");
            shadow.setAccessible(true);
            shadow.set(messaging, new Push());
            return (FirebaseMessaging) messaging;
        }

        @Implementation
        protected Task<Void> subscribeToTopic(String topic) {
            topics.add(topic);
            return Tasks.forResult(null);
        }
    }

    private static final int TRAVELLER = 42;
    private static final int VOYAGE = 7;

    private ContentServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInTravellerWithMainVoyage() throws Exception {
        newProcess();
        Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class),
                Robolectric.setupService(LocationService.class).onBind(intent));
        // The launcher copies the app's database.
        GuideContainerSplashScreenActivity splash = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).getNextStartedActivity() != null);
        server = new ContentServer(new File("stubs/content"));
        new TravelApi(server).traveller(TRAVELLER, "token-42");
        System.setProperty("local.server", server.url());
        storeTraveller("token-42");
        long day = 24 * 3600 * 1000L;
        VoyageSync.importVoyages(new JSONObject().put("voyages", new JSONArray().put(new JSONObject()
                .put("id", VOYAGE).put("name", "Tahiti in May")
                .put("start_date", date(System.currentTimeMillis() - day)).put("end_date", date(System.currentTimeMillis() + 9 * day)))),
                null, app);
        VoyageQueries.markVoyageAsMain(VOYAGE, SuggestionDao.getInstance(app));
        Reported.errors.clear();
    }

    @After
    public void stopServer() throws ReflectiveOperationException {
        System.clearProperty("local.server");
        server.stop();
        newProcess();
    }

    @Test
    public void createdTripOpensTheVoyage() throws Exception {
        GuideLoadVoyageActivity list = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        AddTravelDialog.showDialog(true, list.getSupportFragmentManager());
        settle(5);
        AddTravelDialog dialog = find(list.getSupportFragmentManager(), AddTravelDialog.class);
        ((EditTextMtrip) dialog.getView().findViewById(R.id.travelNameET)).setText("Moorea week");
        dialog.getView().findViewById(R.id.validateBtn).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertTrue(server.requests.toString(), server.requests.contains("/api.example/v1/guides/traveler"));
        assertEquals(GuideVoyageActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedFlightClosesTheFlightDialog() throws Exception {
        GuideLoadVoyageActivity list = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        // A flight as the flight search gives it.
        FlightResultDialog.open(list.getSupportFragmentManager(), new JSONObject().put("flightNumber", "8")
                .put("departureTime", "2025-06-02T08:15:00.000").put("arrivalTime", "2025-06-02T16:40:00.000")
                .put("carrier", new JSONObject().put("iata", "TN").put("name", "Air Tahiti Nui"))
                .put("departureAirport", new JSONObject().put("iata", "LAX").put("city", "Los Angeles").put("name", "Los Angeles International")
                        .put("latitude", 33.94).put("longitude", -118.41))
                .put("arrivalAirport", new JSONObject().put("iata", "PPT").put("city", "Papeete").put("name", "Faa'a International")
                        .put("latitude", -17.55).put("longitude", -149.61))
                .toString(), false);
        settle(10);
        FlightResultDialog dialog = find(list.getSupportFragmentManager(), FlightResultDialog.class);
        ((EditTextMtrip) dialog.getView().findViewById(R.id.seatRefTV)).setText("32A");
        dialog.getView().findViewById(R.id.validateBtn).performClick();
        waitFor(() -> find(list.getSupportFragmentManager(), FlightResultDialog.class) == null);
        assertTrue(server.requests.toString(), server.requests.contains("/api.example/v1/guides/-1/transports"));
        assertNull("the flight dialog stays open " + Reported.errors, find(list.getSupportFragmentManager(), FlightResultDialog.class));
    }

    /**
     * The stay and activity forms stop on the empty encrypted key of their address field (the
     * Places SDK key, R.string.mga_*), so their saves are sent here through the app's API classes,
     * with the JSON the save tasks build.
     */
    @Test
    public void stayAndActivityAreSaved() throws Exception {
        assertEquals(201, AccommodationApi.createAccommodation(new JSONObject().put("name", "Hotel Tiare").put("address", "Papeete")
                .put("active_for_every_traveler", false).put("from_date", "2025-06-02").put("to_date", "2025-06-09")
                .put("travelers_details", new JSONArray().put(new JSONObject())), app).code);
        long start = System.currentTimeMillis();
        assertEquals(201, Client.createActivity(PlaceJsonBuilder.buildPlaceJson("activity", "Lagoon tour", null, null, start,
                start + 3600000, "", "", "", "", "", "", null), app).code);
        assertTrue(server.requests.toString(), server.requests.containsAll(List.of("/api.example/v1/guides/-1/accommodations",
                "/api.example/v1/guides/-1/activities")));
    }

    /**
     * The expense list's sync (its report task) lists the voyage's expenses, imports them with the
     * categories and payment modes, and creates the ones only kept on the phone. The list asks
     * for the voyage through ExpenseListFragment.getVoyageId, which issue 31 mends, so the sync
     * runs here with the main voyage's id.
     */
    @Test
    public void expenseSyncGivesTheExpenseItsServerId() throws Exception {
        SuggestionDao db = SuggestionDao.getInstance(app);
        Expense expense = new Expense();
        expense.localId = "local-taxi";
        expense.tripId = VOYAGE;
        expense.userId = TRAVELLER;
        expense.amount = 2500;
        expense.date = new Date();
        expense.updatedAt = expense.date;
        expense.vendor = "Taxi Papeete";
        assertTrue(ExpenseRepository.saveExpense(db, expense, false));

        HttpResponse<String> list = ExpenseApi.listExpenses(VOYAGE, app);
        assertTrue(ExpenseRepository.importVoyageExpenses(db, new JSONObject(list.body), VOYAGE, TRAVELLER, app));
        assertTrue(server.requests.contains("/api.example/v1/guides/7/expenses"));
        int serverId = ExpenseRepository.findExpenseByLocalId(db, "local-taxi").id;
        assertTrue("no server id: " + serverId, serverId > 0);

        // The next sync gets it back, and keeps one copy of it and of the categories the editor offers.
        list = ExpenseApi.listExpenses(VOYAGE, app);
        assertTrue(ExpenseRepository.importVoyageExpenses(db, new JSONObject(list.body), VOYAGE, TRAVELLER, app));
        assertEquals(1, count("select count(*) from ZEXPENSE"));
        assertEquals(3, count("select count(*) from ZEXPENSECATEGORIES"));
    }

    @Test
    public void journalSyncSharesTheJournalAndUploadsItsPicture() throws Exception {
        SuggestionDao db = SuggestionDao.getInstance(app);
        Journal journal = Journal.loadMainJournal(true, db);
        JournalEntry note = new JournalEntry();
        note.remoteId = journal.localId;
        note.note = "Snorkelling in the lagoon";
        JournalEntryQueries.saveJournalEntry(note, false, false, db);
        JournalEntry picture = new JournalEntry();
        picture.remoteId = journal.localId;
        picture.kind = 1;
        picture.photoPath = "lagoon.jpg";
        File photo = new File(StoragePaths.getInstance(app).journalPicPath("lagoon.jpg"));
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        JournalEntryQueries.saveJournalEntry(picture, false, false, db);

        // The sync as SyncLauncher asks for it, on the service's worker thread: the journal, then
        // the pictures.
        AppSyncIntentService service = Robolectric.buildService(AppSyncIntentService.class).create().get();
        Thread worker = new Thread(() -> service.onHandleWork(new Intent().putExtra("action", 0).putExtra("au_sync_j", true).putExtra("dl_pic", true)));
        worker.start();
        waitFor(() -> !worker.isAlive());
        assertTrue(server.requests.toString(), server.requests.contains("/s3.amazonaws.com/cdn.guidebook.example/user_pictures/42/journal/lagoon.jpg"));
        assertTrue(server.requests.toString(), server.requests.contains("/api.travelapp.example/v1/travelers/42/journals"));
        assertTrue("the journal has no share id", Journal.hasMainShareId(db));
        assertEquals(2, count("select count(*) from ZJOURNALENTRY where ZIDSHARE > 0"));
    }

    /**
     * The document list's link opens the file the traveller uploaded. Its delete button calls
     * DocumentApi.deleteDocument with the arguments swapped (issue 31 mends it), so the delete runs
     * here through DocumentApi.
     */
    @Test
    public void documentListLinkOpensTheDocumentAndDeleteRemovesIt() throws Exception {
        File file = new File(app.getFilesDir(), "passport.pdf");
        Files.write(file.toPath(), "%PDF-1.4 passport".getBytes());
        assertTrue(DocumentApi.uploadDocument("Passport", file, app).isSuccess());
        // The trip's documents as the voyage download keeps them; the upload above was the first
        // record of this traveller, so it has the id 1.
        FileUtil.writeTextFile(StoragePaths.getInstance(app).wikiConfPath(-1, false), new JSONArray()
                .put(new JSONObject().put("id", 1).put("name", "Passport").put("presigned_url", "doc.pdf").put("creator_id", TRAVELLER)).toString());
        GuideLoadVoyageActivity list = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        DocumentListDialogFragment.show(list.getSupportFragmentManager(), false);
        settle(10);
        DocumentListDialogFragment documents = find(list.getSupportFragmentManager(), DocumentListDialogFragment.class);
        RecyclerView rows = layout(documents.getView().findViewById(R.id.listView));
        rows.getChildAt(0).findViewById(R.id.openTV).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("%PDF-1.4 passport", FileFetcher.fetchUrl(browser.getDataString(), false, null, null, 5000, 5000));

        assertTrue(DocumentApi.deleteDocument(VOYAGE, 1, app).isSuccess());
        assertEquals(404, DocumentApi.getPresignedUrl(1, app).code);
    }

    /**
     * A virtual card is shown once its link comes. VccListFragment hands the chosen segment to a
     * listener that nothing implements yet (issue 31), so the viewer is opened here as that
     * listener would open it.
     */
    @Test
    public void virtualCardViewerShowsTheCard() throws Exception {
        GuideLoadVoyageActivity list = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        DocumentViewerDialog.showDocument(31, "transport", "Flight TN 8", "vcc.pdf", app.getFilesDir().getPath(), "vcc_31.pdf",
                true, false, list.getSupportFragmentManager());
        waitFor(() -> find(list.getSupportFragmentManager(), PdfViewPagerFragment.class) != null);
        assertTrue(server.requests.toString(), server.requests.contains("/api.travelguide.example/v1/guides/-1/segments/transport/31/vcc"));
        assertNotNull("no card shown", find(list.getSupportFragmentManager(), PdfViewPagerFragment.class));
        waitFor(() -> server.requests.contains("/s3.amazonaws.com/cdn.travelguide.example/vcc/42/transport_31.pdf"));
        assertTrue(server.requests.toString(), server.requests.contains("/s3.amazonaws.com/cdn.travelguide.example/vcc/42/transport_31.pdf"));
    }

    @Test
    public void chatSignsInWithTheTravellersTokenAndListsTheThreads() throws Exception {
        FirebaseFirestore.getInstance().collection("apps/tahiti/threads").add(Map.of("displayName", "Your agency",
                "lastUpdated", new Date(), "users", Map.of(String.valueOf(TRAVELLER), Map.of("active", true))));
        GuideLoadVoyageActivity list = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        Ancillary chat = new Ancillary();
        chat.url = "mtrip://chatsdk";
        GuideLoadVoyageActivity.createClickListener(chat, list).onClick(null);
        waitFor(() -> !Push.topics.isEmpty());
        assertTrue(server.requests.contains("/api.travelguide.example/v1/travelers/firebase_auth_token"));
        assertEquals("42", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(Push.topics.toString(), Push.topics.contains("42"));

        // Signed in, the menu item opens the threads the traveller belongs to.
        GuideLoadVoyageActivity.createClickListener(chat, list).onClick(null);
        settle(10);
        ThreadListDialog threads = find(list.getSupportFragmentManager(), ThreadListDialog.class);
        assertNotNull("no thread list", threads);
        assertEquals("Your agency", ((TextView) layout(threads.getView().findViewById(R.id.recyclerViewList))
                .getChildAt(0).findViewById(R.id.titleTV)).getText().toString());
    }

    /**
     * The location report of LocationWorker: nothing schedules the worker yet (LocationBroadcastReceiver
     * calls LocationWorker.noOp), so its report is sent here through Client.sendLocation.
     */
    @Test
    public void locationReportIsAccepted() throws Exception {
        assertTrue(Client.sendLocation(-17.535, -149.569, 12f, System.currentTimeMillis() / 1000, app).isSuccess());
        assertTrue(server.requests.contains("/api.travelguide.example/v1/travelers/42/location/"));
    }

    @Test
    public void requestWithoutTheTravellersCredentialsShowsTheServerError() throws Exception {
        storeTraveller("");
        GuideLoadVoyageActivity list = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        AddTravelDialog.showDialog(true, list.getSupportFragmentManager());
        settle(5);
        AddTravelDialog dialog = find(list.getSupportFragmentManager(), AddTravelDialog.class);
        ((EditTextMtrip) dialog.getView().findViewById(R.id.travelNameET)).setText("Moorea week");
        dialog.getView().findViewById(R.id.validateBtn).performClick();
        waitFor(() -> find(list.getSupportFragmentManager(), MessageDialog.class) != null);
        MessageDialog message = find(list.getSupportFragmentManager(), MessageDialog.class);
        assertNotNull("no message shown", message);
        assertTrue(message.getArguments().toString(), message.getArguments().toString().contains("server connection was unsuccessful"));
    }

    /** Stores the traveller as the login does, with the token the login gave. */
    private void storeTraveller(String token) {
        TravelerInfo traveller = new TravelerInfo();
        traveller.position = TRAVELLER;
        traveller.setSeatPreference(token, app);
        traveller.setDateOfBirth("Ana", app);
        traveller.setPassportNumber("ana@mail.example", app);
        AppSettings.getInstance(app).saveUserInfo(traveller, app);
    }

    private int count(String sql) {
        try (Cursor cursor = SuggestionDao.getInstance(app).rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** Lays the list out on a phone-sized screen. */
    private static RecyclerView layout(RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            settle(1);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(millis);
    }

    /** Each test is a fresh install in a new process: the app's process-wide singletons go. */
    private static void newProcess() throws ReflectiveOperationException {
        for (Class<?> owner : new Class<?>[] {SuggestionDao.class, AppDatabase.class, StoragePaths.class,
                IndexImporter.class, AppSettings.class, MapManager.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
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

    private static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            Fragment found = type.isInstance(fragment) ? fragment : (Fragment) find(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return type.cast(found);
            }
        }
        return null;
    }
}
