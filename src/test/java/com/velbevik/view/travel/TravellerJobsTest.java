package com.velbevik.view.travel;

import static com.velbevik.AppStart.SAMPLE_GUIDE;
import static com.velbevik.AppStart.find;
import static com.velbevik.AppStart.launch;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tahiti.R;
import com.velbevik.AppStart;
import com.velbevik.api.DocumentApi;
import com.velbevik.api.ExpenseApi;
import com.velbevik.cdn.FileFetcher;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.expense.ExpenseRepository;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.poi.Journal;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.chat.thread.ThreadListDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.document.DocumentListDialogFragment;
import com.velbevik.view.fragment.document.DocumentViewerDialog;
import com.velbevik.view.fragment.expense.ExpenseEditDialog;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.fragment.expense.SelectionDialogFragment;
import com.velbevik.view.fragment.flight.FlightResultDialog;
import com.velbevik.view.fragment.travel.TransportInfoDialog;
import com.velbevik.view.fragment.travel.add.AddTravelDialog;
import com.velbevik.view.fragment.vcc.VccListFragment;
import com.velbevik.view.fragment.vcc.album.PictureFullScreenFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.travel.document.DocumentOpener;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.velbevik.voyage.model.JournalEntry;

import contentserver.ContentServer;
import contentserver.TravelApi;

import org.json.JSONArray;
import org.json.JSONObject;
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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The jobs of a signed-in traveller, against the travel API stand-in (stubs/contentserver/TravelApi)
 * that the setting local.server points the app's API hosts at: trips, flights, stays, expenses,
 * the journal, the main voyage's documents, virtual cards and the chat's sign-in, each opened as
 * its screen or menu link opens it. The login and the voyage download stop on empty encrypted
 * keys, so the test stores the traveller as the login stores it and the main voyage as the voyage
 * sync stores it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class, TravellerJobsTest.Push.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter", "com.google.firebase.messaging"})
public class TravellerJobsTest {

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

    @Rule
    public final AppStart start = new AppStart();
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;

    @Before
    public void signedInTravellerWithMainVoyage() throws Exception {
        // The launcher copies the app's database.
        launch();
        server = start.serve(SAMPLE_GUIDE);
        new TravelApi(server).traveller(TRAVELLER, "token-42");
        storeTraveller("token-42");
        // The selected guide, whose home the menu links below open on.
        sql("INSERT OR REPLACE INTO ZGUIDE (ZIDMTRIP, ZISSELECTED, ZNAME, ZGUIDETYPE) VALUES (?, ?, ?, ?)", "1", "1", "Tahiti", "app");
        long day = 24 * 3600 * 1000L;
        JSONObject answer = new JSONObject().put("voyages", new JSONArray().put(new JSONObject()
                .put("id", VOYAGE).put("name", "Tahiti in May")
                .put("start_date", date(System.currentTimeMillis() - day)).put("end_date", date(System.currentTimeMillis() + 9 * day))));
        // On a worker thread, as the voyage list's download stores it.
        assertEquals(0, (int) CompletableFuture.supplyAsync(() -> VoyageSync.importVoyages(answer, null, app)).get());
        VoyageQueries.markVoyageAsMain(VOYAGE, SuggestionDao.getInstance(app));
        AppStart.Reported.errors.clear();
    }

    /**
     * A trip named in the voyage list's add dialog is created and opens its voyage; without the
     * traveller's credentials the server refuses it, and the list says so.
     */
    @Test
    public void createdTripOpensTheVoyageAndARefusedOneShowsTheServerError() throws Exception {
        storeTraveller("");
        GuideLoadVoyageActivity refused = createTrip("Moorea week");
        waitFor(() -> find(refused.getSupportFragmentManager(), MessageDialog.class) != null);
        MessageDialog message = find(refused.getSupportFragmentManager(), MessageDialog.class);
        assertNotNull("no message shown", message);
        assertTrue(message.getArguments().toString(), message.getArguments().toString().contains("server connection was unsuccessful"));

        storeTraveller("token-42");
        server.requests.clear();
        createTrip("Moorea week");
        next(GuideVoyageActivity.class);
        assertTrue(server.requests.toString(), server.requests.contains("/api.example/v1/guides/traveler"));
    }

    /** Opens the voyage list and creates a trip of that name in its add dialog. */
    private static GuideLoadVoyageActivity createTrip(String name) throws InterruptedException {
        GuideLoadVoyageActivity list = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        AddTravelDialog.showDialog(true, list.getSupportFragmentManager());
        settle(5);
        AddTravelDialog dialog = find(list.getSupportFragmentManager(), AddTravelDialog.class);
        ((EditTextMtrip) dialog.getView().findViewById(R.id.travelNameET)).setText(name);
        dialog.getView().findViewById(R.id.validateBtn).performClick();
        return list;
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
        assertNull("the flight dialog stays open " + AppStart.Reported.errors, find(list.getSupportFragmentManager(), FlightResultDialog.class));
    }

    /**
     * On a fresh install, the sync that the list of the menu's expenses link starts brings the
     * voyage's categories and payment modes, so a first expense is saved and listed; the sync that
     * its save starts creates it on the server, which gives it its id. The report's send lists the
     * voyage's expenses and asks for the report by email; the next keeps one copy of the expense and
     * of the categories.
     */
    @Test
    public void savedExpenseIsListedAndItsSyncGivesItItsServerId() throws Exception {
        sql("INSERT INTO ZCURRENCY (ZIDMTRIP, ZNAME, ZSYMBOL, ZRATE) VALUES (?, ?, ?, ?)", "11", "USD", "$", "1");
        GuideActivity host = tapMenuLink("mtrip://expense");
        FragmentManager fm = host.getSupportFragmentManager();
        ExpenseListFragment list = find(fm, ExpenseListFragment.class);
        server.requests.clear();
        // The system runs the sync job that the list enqueued.
        Robolectric.setupService(AppSyncIntentService.class).onHandleWork(new Intent().putExtra("action", 8));
        settle(10);
        assertEquals(List.of("/api.example/v1/guides/7/expenses"), apiRequests());
        list.getView().findViewById(R.id.addBtn).performClick();
        settle(10);
        View form = find(fm, ExpenseEditDialog.class).getView();
        waitFor(() -> ((TextView) form.findViewById(R.id.dateTV)).getText().length() > 0);
        ((EditTextMtrip) form.findViewById(R.id.amountET)).setText("42");
        form.findViewById(R.id.changeExpenseCategory).performClick();
        settle(5);
        row(find(fm, SelectionDialogFragment.class).getView(), "Meals").performClick();
        settle(5);
        form.findViewById(R.id.changePaymentMethod).performClick();
        settle(5);
        row(find(fm, SelectionDialogFragment.class).getView(), "Cash").performClick();
        settle(5);
        form.findViewById(R.id.validateBtn).performClick();
        waitFor(() -> find(fm, ExpenseEditDialog.class) == null);
        // The system runs the sync job that the save enqueued; its end reloads the list.
        server.requests.clear();
        Robolectric.setupService(AppSyncIntentService.class).onHandleWork(new Intent().putExtra("action", 8));
        settle(10);
        assertEquals("$42", ((TextView) row(list.getView(), "Meals").findViewById(R.id.amountTV)).getText().toString());
        assertEquals(List.of("/api.example/v1/guides/7/expenses", "/api.example/v1/guides/7/expenses"), apiRequests());

        // The report's send lists the expenses first and asks for the report by email last.
        sendReport(list, "hina@example.org");
        List<String> sent = apiRequests();
        assertEquals(sent.toString(), "/api.example/v1/guides/7/expenses", sent.get(0));
        assertEquals(sent.toString(), "/api.example/v1/guides/7/expenses/send_to_email", sent.get(sent.size() - 1));
        String kept = ExpenseApi.listExpenses(VOYAGE, app).body;
        assertTrue(kept, kept.matches(".*\"expense\":\\[\\{\"amount\":42(\\.0)?,\"currency_id\":11,"
                + "\"voyage_expense_category_id\":1,\"voyage_expense_payment_mode_id\":1,.*"));
        int serverId = new JSONObject(kept).getJSONArray("expense").getJSONObject(0).getInt("id");
        assertEquals(String.valueOf(serverId), rows("select ZIDMTRIP from ZEXPENSE"));

        sendReport(list, "hina@example.org");
        assertEquals("1", rows("select count(*) from ZEXPENSE"));
        assertEquals("3", rows("select count(*) from ZEXPENSECATEGORIES"));
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    /** The expense sync keeps the voyage's expenses when a category comes without translations and no payment modes are sent. */
    @Test
    public void expenseSyncStoresTheExpensesOfACategoryWithoutTranslations() throws Exception {
        JSONObject answer = new JSONObject()
                .put("expense", new JSONArray().put(new JSONObject().put("id", 5).put("amount", 12).put("currency_id", 11)
                        .put("voyage_expense_category_id", 1).put("voyage_expense_payment_mode_id", 1)
                        .put("date", "2026-05-02").put("updated_at", "2026-05-02T10:00:00Z")))
                .put("expense_categories", new JSONArray().put(new JSONObject().put("id", 1).put("active", true).put("name", "Meals").put("symbol", 77)));
        assertTrue(ExpenseRepository.importVoyageExpenses(SuggestionDao.getInstance(app), answer, VOYAGE, TRAVELLER, app));
        assertEquals("1", rows("select count(*) from ZEXPENSE"));
        assertEquals("Meals", rows("select ZNAME from ZEXPENSECATEGORIES"));
    }

    /** Sends the expense report to the address, as the list's send button asks for it, and waits for its request. */
    private void sendReport(ExpenseListFragment list, String email) throws InterruptedException {
        server.requests.clear();
        list.getView().findViewById(R.id.sendBtn).performClick();
        settle(5);
        AlertDialog ask = (AlertDialog) ((DialogFragment) list.getChildFragmentManager().getFragments().get(0)).getDialog();
        ((EditText) ask.findViewById(R.id.textET)).setText(email);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.requests.contains("/api.example/v1/guides/7/expenses/send_to_email"));
        settle(5);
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
        assertEquals("2", rows("select count(*) from ZJOURNALENTRY where ZIDSHARE > 0"));
    }

    /**
     * The main voyage's documents, which the traveller uploaded, as the menu's documents link lists
     * them: the open button hands the document's link to the browser, a tap shows the document on
     * its page, and a delete removes it from the server and the list.
     */
    @Test
    public void voyageDocumentsAreListedOpenedAndDeleted() throws Exception {
        // Each upload is a new record of this traveller: the ids 1, 2 and 3.
        JSONArray documents = new JSONArray();
        for (String[] document : new String[][] {{"Boarding pass", "pass.txt", "TN 8, seat 32A"},
                {"Hotel voucher", "voucher.txt", "Lagoon Hotel, two nights"}, {"Insurance", "insurance.txt", "Policy 7"}}) {
            File file = new File(app.getFilesDir(), document[1]);
            Files.write(file.toPath(), document[2].getBytes());
            assertTrue(DocumentApi.uploadDocument(document[0], file, app).isSuccess());
            int id = documents.length() + 1;
            documents.put(new JSONObject().put("id", id).put("name", document[0]).put("creator_id", TRAVELLER)
                    .put("presigned_url", DocumentApi.getPresignedUrl(id, app).body));
        }
        // The voyage's documents as the voyage download keeps them.
        DocumentOpener.saveJsonToFile(documents, DocumentOpener.moveDocumentFile(VOYAGE, false, app), app);
        server.requests.clear();
        GuideActivity host = tapMenuLink("mtrip://guide_documents");
        View list = find(host.getSupportFragmentManager(), DocumentListDialogFragment.class).getView();

        list.findViewById(R.id.editBtnTV).performClick();
        settle(5);
        row(list, "Insurance").findViewById(R.id.deleteBtn).performClick();
        waitFor(() -> find(list, RecyclerView.class).getAdapter().getItemCount() == 2);
        assertEquals(2, find(list, RecyclerView.class).getAdapter().getItemCount());
        assertTrue(apiRequests().toString(), apiRequests().contains("/api.example/v1/guides/7/documents/3"));
        assertEquals(404, DocumentApi.getPresignedUrl(3, app).code);
        list.findViewById(R.id.editBtnTV).performClick();
        settle(5);

        row(list, "Hotel voucher").findViewById(R.id.openTV).performClick();
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("Lagoon Hotel, two nights", FileFetcher.fetchUrl(browser.getDataString(), false, null, null, 5000, 5000));

        row(list, "Hotel voucher").performClick();
        GuideVoyageDocumentsActivity screen = Robolectric.buildActivity(GuideVoyageDocumentsActivity.class,
                next(GuideVoyageDocumentsActivity.class)).setup().get();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null && pager.getCurrentItem() == 1);
        assertEquals(1, pager.getCurrentItem());
        TextView text = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView().findViewById(R.id.descriptionTV);
        waitFor(() -> text.getText().length() > 0);
        assertEquals("Lagoon Hotel, two nights", text.getText().toString());

        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    /** The documents list's import entry opens the system's document picker, which needs no storage permission. */
    @Test
    public void importedDocumentIsChosenInTheDocumentPicker() throws Exception {
        GuideActivity host = tapMenuLink("mtrip://guide_documents");
        View list = find(host.getSupportFragmentManager(), DocumentListDialogFragment.class).getView();
        list.findViewById(R.id.fabImportDocLL).performClick();
        settle(5);
        Intent picker = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker == null ? null : picker.getAction());
    }

    @Test
    public void voyageDocumentsScreenOpensOnItsFirstPage() throws Exception {
        DocumentOpener.saveJsonToFile(new JSONArray("[{\"id\":31,\"name\":\"Boarding pass\",\"presigned_url\":\"https://s3.example/docs/31/pass.txt\"},"
                + "{\"id\":32,\"name\":\"Hotel voucher\",\"presigned_url\":\"https://s3.example/docs/32/voucher.txt\"}]"),
                DocumentOpener.moveDocumentFile(VOYAGE, false, app), app);
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
        voyage.findViewById(R.id.documentsBtn).performClick();
        Intent opened = next(GuideVoyageDocumentsActivity.class);
        AppStart.Reported.errors.clear();
        GuideVoyageDocumentsActivity screen = Robolectric.buildActivity(GuideVoyageDocumentsActivity.class, opened).setup().get();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null);
        settle(5);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Boarding pass", pager.getAdapter().getPageTitle(0));
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    /** A card tapped in the list of the menu's virtual cards link: the card API gives both its sides. */
    @Test
    public void tappedVirtualCardShowsTheCard() throws Exception {
        sql("INSERT INTO ZACCOMMODATION (ZIDMTRIP, ZVOYAGEID, ZNAME, ZSTARTDATE, ZHASVC) VALUES (?, ?, ?, ?, ?)", "55", String.valueOf(VOYAGE), "Lagoon Hotel", "1718000000000", "1");
        sql("INSERT INTO ZACCOMMODATION (ZIDMTRIP, ZVOYAGEID, ZNAME, ZSTARTDATE, ZHASVC) VALUES (?, ?, ?, ?, ?)", "56", String.valueOf(VOYAGE), "Reef Lodge", "1718500000000", "1");
        server.requests.clear();
        GuideActivity host = tapMenuLink("mtrip://vcc");
        row(find(host.getSupportFragmentManager(), VccListFragment.class).getView(), "Lagoon Hotel").performClick();
        settle(5);
        View card = find(host.getSupportFragmentManager(), DocumentViewerDialog.class).getView();
        waitFor(() -> card.findViewById(R.id.pictureBackIV) != null && card.findViewById(R.id.pictureBackIV).isShown());
        assertEquals(List.of("/api.travelguide.example/v1/guides/-1/segments/accommodation/55/vcc"), apiRequests());
        assertTrue(((ImageView) card.findViewById(R.id.pictureFrontIV)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) card.findViewById(R.id.pictureBackIV)).getDrawable() instanceof BitmapDrawable);
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }

    /** On a phone turned sideways, a tapped card side shown full screen takes the screen's height, its width in proportion. */
    @Test
    @Config(qualifiers = "land")
    public void cardSideOnATurnedPhoneFillsTheHeight() throws Exception {
        // The phone's display turned a quarter from its natural portrait.
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        sql("INSERT INTO ZACCOMMODATION (ZIDMTRIP, ZVOYAGEID, ZNAME, ZSTARTDATE, ZHASVC) VALUES (?, ?, ?, ?, ?)", "55", String.valueOf(VOYAGE), "Lagoon Hotel", "1718000000000", "1");
        // The one card of the voyage opens at once.
        GuideActivity host = tapMenuLink("mtrip://vcc");
        View front = find(host.getSupportFragmentManager(), DocumentViewerDialog.class).getView().findViewById(R.id.pictureFrontIV);
        waitFor(front::isShown);
        front.performClick();
        settle(5);
        ImageView photo = find(host.getSupportFragmentManager(), PictureFullScreenFragment.class).getView().findViewById(R.id.photoImageView);
        View screen = (View) photo.getParent();
        int room = screen.getHeight() - screen.findViewById(R.id.bannerTopGuidePhotoLL).getHeight()
                - screen.findViewById(R.id.bannerDownGuidePhotoLL).getHeight();
        Bitmap side = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(room, photo.getMeasuredHeight());
        assertEquals(side.getWidth() * room / side.getHeight(), photo.getMeasuredWidth());
    }

    /** The menu's chat link signs the traveller in with the token the API gives; once signed in, it lists his threads. */
    @Test
    public void chatSignsInWithTheTravellersTokenAndListsTheThreads() throws Exception {
        FirebaseFirestore.getInstance().collection("apps/tahiti/threads").add(Map.of("displayName", "Your agency",
                "lastUpdated", new Date(), "users", Map.of(String.valueOf(TRAVELLER), Map.of("active", true))));
        GuideActivity host = tapMenuLink("mtrip://chatsdk");
        waitFor(() -> !Push.topics.isEmpty());
        assertTrue(server.requests.contains("/api.travelguide.example/v1/travelers/firebase_auth_token"));
        assertEquals("42", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(Push.topics.toString(), Push.topics.contains("42"));

        DeepLinkHandler.handleLink(false, new DeepLink(1, "mtrip://chatsdk"), host);
        settle(10);
        ThreadListDialog threads = find(host.getSupportFragmentManager(), ThreadListDialog.class);
        assertNotNull("no thread list", threads);
        assertEquals("Your agency|", texts(row(threads.getView(), "Your agency").findViewById(R.id.titleTV)));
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

    /** The guide home, and a tap on a travel menu link: a menu row hands its link to DeepLinkHandler on its screen. */
    private static GuideActivity tapMenuLink(String url) throws InterruptedException {
        GuideActivity host = Robolectric.buildActivity(GuideActivity.class).setup().get();
        settle(20);
        AppStart.Reported.errors.clear();
        DeepLinkHandler.handleLink(false, new DeepLink(1, url), host);
        settle(10);
        return host;
    }

    /** The requests to the travel API hosts. */
    private List<String> apiRequests() {
        return server.requests.stream().filter(r -> r.startsWith("/api.")).collect(Collectors.toList());
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(millis);
    }

    /**
     * The traveller deletes a transport of his that the server no longer has: the server refuses
     * the delete, so the transport's dialog stays open and its delete button can be tapped again.
     */
    @Test
    public void transportWhoseDeleteIsRefusedStaysOpen() throws Exception {
        GuideLoadVoyageActivity list = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        JSONObject ferry = new JSONObject().put("id", 9001).put("voyage_id", VOYAGE).put("hk_and_creator_id", TRAVELLER)
                .put("transport_type", "Ferry").put("departure_city", "Papeete").put("arrival_city", "Moorea");
        TransportInfoDialog.showTransportDialog(ferry.toString(), list.getSupportFragmentManager());
        waitFor(() -> find(list.getSupportFragmentManager(), TransportInfoDialog.class) != null);
        settle(5);
        View delete = find(list.getSupportFragmentManager(), TransportInfoDialog.class).getView().findViewById(R.id.deleteBtn);
        delete.performClick();
        waitFor(() -> server.requests.contains("/api.example/v1/guides/" + VOYAGE + "/transports/9001"));
        settle(10);
        assertNotNull("the dialog closed on a refused delete", find(list.getSupportFragmentManager(), TransportInfoDialog.class));
        assertTrue(delete.isEnabled());
    }

    /** A flight delete that the server refuses leaves the flight's dialog open: nothing was removed. */
    @Test
    public void refusedFlightDeleteKeepsTheFlightDialogOpen() throws Exception {
        GuideLoadVoyageActivity list = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        // A stored flight of the traveller, opened for editing.
        FlightResultDialog.open(list.getSupportFragmentManager(), new JSONObject().put("id", 81).put("voyage_id", VOYAGE)
                .put("hk_and_creator_id", TRAVELLER).put("airline_code", "TN").put("flight_number", "8")
                .put("departure_city", "Los Angeles").put("arrival_city", "Papeete")
                .put("departure", "2025-06-02T08:15:00").put("arrival", "2025-06-02T16:40:00").toString(), true);
        settle(10);
        FlightResultDialog dialog = find(list.getSupportFragmentManager(), FlightResultDialog.class);
        // The server no longer takes the traveller's credentials.
        storeTraveller("");
        server.requests.clear();
        dialog.getView().findViewById(R.id.delete_flight_btn).performClick();
        waitFor(() -> server.requests.contains("/api.example/v1/guides/7/transports/81"));
        assertTrue(server.requests.toString(), server.requests.contains("/api.example/v1/guides/7/transports/81"));
        settle(20);
        assertNotNull("the refused delete closed the flight dialog", find(list.getSupportFragmentManager(), FlightResultDialog.class));
    }
}
