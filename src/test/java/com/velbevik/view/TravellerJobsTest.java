package com.velbevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tahiti.R;
import com.velbevik.cdn.FileFetcher;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.document.DocumentListDialogFragment;
import com.velbevik.view.fragment.document.DocumentViewerDialog;
import com.velbevik.view.fragment.expense.ExpenseEditDialog;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.fragment.expense.SelectionDialogFragment;
import com.velbevik.view.fragment.vcc.VccListFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.document.DocumentOpener;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * The jobs of a traveller's main voyage: expenses, trip documents, virtual cards and the chat's
 * sign-in, each opened as its menu link opens it. The traveller is stored as the login stores him,
 * the voyage and its documents as the voyage download stores them (both stop on empty encrypted
 * keys). The travel API is played by an interceptor on the app's HTTP client, which records each
 * request and gives the answer the test set for it (404 for none).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SplashStartTest.PlayServicesProviderInstaller.class, SharedJobsTest.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class TravellerJobsTest {

    static final List<String> requests = new CopyOnWriteArrayList<>();
    static final Map<String, String> answers = Collections.synchronizedMap(new HashMap<>());

    @Before
    public void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class),
                Robolectric.setupService(LocationService.class).onBind(intent));
        GuideContainerSplashScreenActivity splash = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
        for (int i = 0; i < 200 && shadowOf(splash).getNextStartedActivity() == null; i++) {
            settle(1);
        }
        for (String table : new String[] {"ZGUIDE", "ZCURRENCY", "ZVOYAGE", "ZEXPENSE", "ZEXPENSECATEGORIES", "ZPAYMENTMODES",
                "ZPMCRELATION", "ZACCOMMODATION"}) {
            sql("DELETE FROM " + table);
        }
        sql("INSERT INTO ZGUIDE (ZIDMTRIP, ZISSELECTED, ZNAME, ZGUIDETYPE) VALUES (?, ?, ?, ?)", "1", "1", "Tahiti", "app");
        sql("INSERT INTO ZCURRENCY (ZIDMTRIP, ZNAME, ZSYMBOL, ZRATE) VALUES (?, ?, ?, ?)", "11", "USD", "$", "1");
        AppSettings settings = AppSettings.getInstance(app);
        TravelerInfo traveller = settings.getUserInfo(app);
        traveller.position = 7;
        traveller.setSeatPreference("token-7", app);
        settings.saveUserInfo(traveller, app);
        sql("INSERT INTO ZVOYAGE (ZIDMTRIP, ZISMAIN, ZNAME) VALUES (?, ?, ?)", "2001", "1", "Tahiti");

        requests.clear();
        answers.clear();
        httpClient().set(null, new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            Buffer body = new Buffer();
            if (request.body() != null) {
                request.body().writeTo(body);
            }
            String call = request.method() + " " + request.url();
            requests.add((call + " " + body.readUtf8()).trim());
            String answer = answers.get(call);
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).message("")
                    .code(answer == null ? 404 : 200)
                    .body(ResponseBody.create(answer == null ? "" : answer, MediaType.parse("application/json"))).build();
        }).build());
        SharedJobsTest.Reported.errors.clear();
    }

    @After
    public void dropClient() throws ReflectiveOperationException {
        httpClient().set(null, null);
    }

    private static Field httpClient() throws NoSuchFieldException {
        Field client = FileFetcher.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        return client;
    }

    private static void sql(String statement, String... args) {
        SuggestionDao.getInstance(RuntimeEnvironment.getApplication()).execSqlNow(statement, args);
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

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

    private static RecyclerView list(View root) {
        if (root instanceof RecyclerView) {
            return (RecyclerView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lays the screen's list out on a phone-sized screen and returns the row showing the text. */
    private static View row(View screen, String text) throws InterruptedException {
        RecyclerView list = list(screen);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** A screen holding the voyage's menu, and a tap on one of its links. */
    private static GuideActivity tapMenuLink(String url) throws InterruptedException {
        GuideActivity host = Robolectric.buildActivity(GuideActivity.class).setup().get();
        settle(20);
        SharedJobsTest.Reported.errors.clear();
        DeepLinkHandler.handleLink(false, new DeepLink(1, url), host);
        settle(10);
        return host;
    }

    /** The requests to the travel API hosts, leaving out the connectivity probes. */
    private static List<String> apiRequests() {
        return requests.stream().filter(r -> r.contains("api.")).collect(Collectors.toList());
    }

    private static void storeDocuments(String json) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DocumentOpener.saveJsonToFile(new JSONArray(json), DocumentOpener.moveDocumentFile(2001, false, app), app);
    }

    @Test
    public void savedExpenseIsListedAndItsSyncNamesTheVoyage() throws Exception {
        // The voyage's categories and payment modes as the expense sync stores them.
        sql("INSERT INTO ZEXPENSECATEGORIES (ZIDMTRIP, ZACTIVE, ZNAME, ZSYMBOL) VALUES (?, ?, ?, ?)", "4", "1", "Food", "f");
        sql("INSERT INTO ZPAYMENTMODES (ZIDMTRIP, ZNAME, ZSYMBOL) VALUES (?, ?, ?)", "2", "Cash", "c");
        sql("INSERT INTO ZPMCRELATION (ZEXPENSECATEGORY, ZVOYAGEID, ZACTIVE) VALUES (?, ?, ?)", "4", "2001", "1");
        sql("INSERT INTO ZPMCRELATION (ZPAYMENTMODES, ZVOYAGEID, ZACTIVE) VALUES (?, ?, ?)", "2", "2001", "1");
        GuideActivity host = tapMenuLink("mtrip://expense");
        FragmentManager fm = host.getSupportFragmentManager();
        ExpenseListFragment list = find(fm, ExpenseListFragment.class);
        list.getView().findViewById(R.id.addBtn).performClick();
        settle(10);
        View form = find(fm, ExpenseEditDialog.class).getView();
        waitFor(() -> ((TextView) form.findViewById(R.id.dateTV)).getText().length() > 0);
        ((EditTextMtrip) form.findViewById(R.id.amountET)).setText("42");
        form.findViewById(R.id.changeExpenseCategory).performClick();
        settle(5);
        row(find(fm, SelectionDialogFragment.class).getView(), "Food").performClick();
        settle(5);
        form.findViewById(R.id.changePaymentMethod).performClick();
        settle(5);
        row(find(fm, SelectionDialogFragment.class).getView(), "Cash").performClick();
        settle(5);
        form.findViewById(R.id.validateBtn).performClick();
        waitFor(() -> find(fm, ExpenseEditDialog.class) == null);
        // The system runs the sync job that the save enqueued; its end reloads the list.
        Robolectric.setupService(AppSyncIntentService.class).onHandleWork(new Intent().putExtra("action", 8));
        settle(10);
        assertEquals("$42", ((TextView) row(list.getView(), "Food").findViewById(R.id.amountTV)).getText().toString());

        // The report's sync fetches the voyage's expenses and sends the new one.
        answers.put("GET https://api.example/v1/guides/2001/expenses",
                "{\"expense\":[],\"expense_categories\":[{\"id\":4,\"name\":\"Food\",\"symbol\":102,\"active\":true,\"translations\":{}}],"
                        + "\"payment_modes\":[{\"id\":2,\"name\":\"Cash\",\"symbol\":99,\"active\":true,\"translations\":{}}]}");
        answers.put("POST https://api.example/v1/guides/2001/expenses", "{\"expense\":{\"id\":91}}");
        answers.put("POST https://api.example/v1/guides/2001/expenses/send_to_email", "{}");
        list.getView().findViewById(R.id.sendBtn).performClick();
        settle(5);
        AlertDialog ask = (AlertDialog) ((DialogFragment) list.getChildFragmentManager().getFragments().get(0)).getDialog();
        ((EditText) ask.findViewById(R.id.textET)).setText("hina@example.org");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> apiRequests().size() >= 3);
        List<String> sent = apiRequests();
        assertEquals("GET https://api.example/v1/guides/2001/expenses", sent.get(0));
        assertTrue(sent.get(1), sent.get(1).matches("POST https://api.example/v1/guides/2001/expenses \\{\"amount\":42,\"currency_id\":11,"
                + "\"voyage_expense_category_id\":4,\"voyage_expense_payment_mode_id\":2,.*"));
        assertEquals("POST https://api.example/v1/guides/2001/expenses/send_to_email {\"email\":\"hina@example.org\",\"language\":\"en\"}",
                sent.get(2));
        assertEquals(3, sent.size());
        assertEquals(new ArrayList<Throwable>(), SharedJobsTest.Reported.errors);
    }

    @Test
    public void voyageDocumentsAreListedOpenedAndDeleted() throws Exception {
        storeDocuments("[{\"id\":31,\"name\":\"Boarding pass\",\"creator_id\":7,\"presigned_url\":\"https://s3.example/docs/31/pass.txt\"},"
                + "{\"id\":32,\"name\":\"Hotel voucher\",\"creator_id\":7,\"presigned_url\":\"https://s3.example/docs/32/voucher.txt\"},"
                + "{\"id\":33,\"name\":\"Insurance\",\"creator_id\":7,\"presigned_url\":\"https://s3.example/docs/33/insurance.txt\"}]");
        answers.put("DELETE https://api.example/v1/guides/2001/documents/33", "");
        answers.put("GET https://s3.example/docs/32/voucher.txt", "Lagoon Hotel, two nights");
        GuideActivity host = tapMenuLink("mtrip://guide_documents");
        View documents = find(host.getSupportFragmentManager(), DocumentListDialogFragment.class).getView();
        documents.findViewById(R.id.editBtnTV).performClick();
        settle(5);
        row(documents, "Insurance").findViewById(R.id.deleteBtn).performClick();
        waitFor(() -> list(documents).getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("DELETE https://api.example/v1/guides/2001/documents/33"), requests);
        assertEquals(2, list(documents).getAdapter().getItemCount());

        documents.findViewById(R.id.editBtnTV).performClick();
        settle(5);
        row(documents, "Hotel voucher").performClick();
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        GuideVoyageDocumentsActivity screen = Robolectric.buildActivity(GuideVoyageDocumentsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null && pager.getCurrentItem() == 1);
        assertEquals(1, pager.getCurrentItem());
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        TextView text = page.findViewById(R.id.descriptionTV);
        waitFor(() -> text.getText().length() > 0);
        assertEquals("Lagoon Hotel, two nights", text.getText().toString());
        assertEquals(new ArrayList<Throwable>(), SharedJobsTest.Reported.errors);
    }

    @Test
    public void voyageDocumentsScreenOpensOnItsFirstPage() throws Exception {
        storeDocuments("[{\"id\":31,\"name\":\"Boarding pass\",\"presigned_url\":\"https://s3.example/docs/31/pass.txt\"},"
                + "{\"id\":32,\"name\":\"Hotel voucher\",\"presigned_url\":\"https://s3.example/docs/32/voucher.txt\"}]");
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
        voyage.findViewById(R.id.documentsBtn).performClick();
        Intent opened = shadowOf(voyage).getNextStartedActivity();
        while (!GuideVoyageDocumentsActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(voyage).getNextStartedActivity();
        }
        SharedJobsTest.Reported.errors.clear();
        GuideVoyageDocumentsActivity screen = Robolectric.buildActivity(GuideVoyageDocumentsActivity.class, opened).setup().get();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null);
        settle(5);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Boarding pass", pager.getAdapter().getPageTitle(0));
        assertEquals(new ArrayList<Throwable>(), SharedJobsTest.Reported.errors);
    }

    @Test
    public void tappedVirtualCardShowsTheCardApisAnswer() throws Exception {
        sql("INSERT INTO ZACCOMMODATION (ZIDMTRIP, ZVOYAGEID, ZNAME, ZSTARTDATE, ZHASVC) VALUES (?, ?, ?, ?, ?)", "55", "2001", "Lagoon Hotel", "1718000000000", "1");
        sql("INSERT INTO ZACCOMMODATION (ZIDMTRIP, ZVOYAGEID, ZNAME, ZSTARTDATE, ZHASVC) VALUES (?, ?, ?, ?, ?)", "56", "2001", "Reef Lodge", "1718500000000", "1");
        // The card's two sides, each a 1x1 picture.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
        answers.put("GET https://api.travelguide.example/v1/guides/-1/segments/accommodation/55/vcc",
                "{\"front_image\":\"" + png + "\",\"back_image\":\"" + png + "\"}");
        GuideActivity host = tapMenuLink("mtrip://vcc");
        row(find(host.getSupportFragmentManager(), VccListFragment.class).getView(), "Lagoon Hotel").performClick();
        settle(5);
        View card = find(host.getSupportFragmentManager(), DocumentViewerDialog.class).getView();
        waitFor(() -> card.findViewById(R.id.pictureBackIV) != null && card.findViewById(R.id.pictureBackIV).isShown());
        assertEquals(Arrays.asList("GET https://api.travelguide.example/v1/guides/-1/segments/accommodation/55/vcc"), requests);
        assertTrue(((ImageView) card.findViewById(R.id.pictureFrontIV)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) card.findViewById(R.id.pictureBackIV)).getDrawable() instanceof BitmapDrawable);
        assertEquals(new ArrayList<Throwable>(), SharedJobsTest.Reported.errors);
    }

    @Test
    public void chatAsksTheTravellersSignInToken() throws Exception {
        answers.put("GET https://api.travelguide.example/v1/travelers/firebase_auth_token", "custom-token-7");
        GuideActivity host = tapMenuLink("mtrip://chatsdk");
        waitFor(() -> find(host.getSupportFragmentManager(), MessageDialog.class) != null);
        assertEquals(Arrays.asList("GET https://api.travelguide.example/v1/travelers/firebase_auth_token"), requests);
        // The sign-in service stand-in refuses every token, and the chat says so.
        assertNotNull(find(host.getSupportFragmentManager(), MessageDialog.class));
        assertEquals(new ArrayList<Throwable>(), SharedJobsTest.Reported.errors);
    }
}
