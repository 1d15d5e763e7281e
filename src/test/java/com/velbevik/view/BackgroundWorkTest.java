package com.velbevik.view;

import static com.velbevik.AppStart.SAMPLE_GUIDE;
import static com.velbevik.AppStart.launch;
import static com.velbevik.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velbevik.AppStart;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.location.GeofenceManager;
import com.velbevik.helpers.ActivityUtils;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.services.MyFcmListenerService;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.chat.ChatThread;
import com.velbevik.view.fragment.chat.thread.ChatConversationDialog;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Background work as Android starts it: a boot broadcast, and a trip the traveller opens, queue
 * the location work, which WorkManager runs and which posts the position to the travel API; a push
 * data message reaches the open chat conversation and the trip sync listeners. The test plays the
 * platform's part (AppStart, with the manifest's WorkManager provider): the fused location
 * provider has a fix, and the messaging service is bound as Firebase's push receiver binds it. The travel API stand-in knows the stored traveller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class, SharedJobsTest.DeviceLocation.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.google.android.gms.location.LocationServices",
                "com.velbevik.tools.ExceptionReporter"})
public class BackgroundWorkTest {

    @Rule
    public final AppStart start = new AppStart();

    private ContentServer server;

    @Before
    public void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = start.serve(SAMPLE_GUIDE);
        new TravelApi(server).traveller(4242, "tok-4242");
        launch();
        // The traveller as the login stores it.
        TravelerInfo traveller = new TravelerInfo();
        traveller.position = 4242;
        traveller.setSeatPreference("tok-4242", app);
        AppSettings.getInstance(app).saveUserInfo(traveller, app);
        AppStart.Reported.errors.clear();
    }

    private static List<WorkInfo> locationWork() throws Exception {
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("LJS1268934").get();
    }

    private static boolean hasQueuedWork() throws Exception {
        for (WorkInfo work : locationWork()) {
            if (!work.getState().isFinished()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootWithGeofencingQueuesTheLocationWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(5);
        assertEquals(List.of(), locationWork());

        GeofenceManager.setGeofenceActive(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(5);
        assertEquals(1, locationWork().size());
        assertEquals(WorkInfo.State.ENQUEUED, locationWork().get(0).getState());
        assertEquals(List.of(), AppStart.Reported.errors);
    }

    @Test
    public void openingATripDuringItSendsThePositionToTheTravelApi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION");
        Location fix = new Location("gps");
        fix.setLatitude(-17.535);
        fix.setLongitude(-149.569);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        SharedJobsTest.lastFix = new TaskCompletionSource<>();
        SharedJobsTest.lastFix.setResult(fix);
        // A trip from yesterday to three days on that allows tracking, as VoyageSync stores the
        // list and the trip's details; storing the details queues the work, which ends at once as
        // no trip is open yet.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        JSONObject voyage = new JSONObject().put("id", 7).put("name", "Moorea").put("booking_status", "confirmed")
                .put("start_date", day.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))))
                .put("end_date", day.format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3))))
                .put("manage_allow_travellers_tracking", true).put("excluded_pois", new JSONObject());
        JSONObject answer = new JSONObject().put("voyages", new JSONArray().put(voyage));
        assertEquals(0, (int) CompletableFuture.supplyAsync(() -> VoyageSync.importVoyages(answer, null, app)).get());
        VoyageSync.applyVoyageDetails(7, true, null, new JSONObject().put("voyage", voyage), SuggestionDao.getInstance(app));
        for (int i = 0; i < 200 && hasQueuedWork(); i++) {
            settle(1);
        }

        // The traveller opens the trip from the trip list (what its row's tap calls); the list's
        // own download stops on an empty encrypted key (README, known gaps).
        GuideLoadVoyageActivity trips = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        settle(5);
        AppStart.Reported.errors.clear();
        ActivityUtils.logVoyageView(7, trips);
        String location = "/api.travelguide.example/v1/travelers/4242/location/";
        for (int i = 0; i < 200 && AppSettings.getInstance(app).getLong("TEHTHrw131eRT", -1) < 0; i++) {
            settle(1);
        }
        // The travel API took the position (else 401, 403 or 400) and the app keeps the time of
        // the report, which spaces the next ones.
        assertEquals(List.of(location), server.requests.stream().filter(location::equals).collect(Collectors.toList()));
        assertTrue(AppSettings.getInstance(app).getLong("TEHTHrw131eRT", -1) >= fix.getTime());
        assertTrue(hasQueuedWork());
        assertEquals(List.of(), AppStart.Reported.errors);
    }

    @Test
    public void pushDataMessageReachesTheOpenConversationAndTheTripSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Map<String, Object>> members = new HashMap<>();
        members.put("4242", new HashMap<>(Map.of("active", true)));
        members.put("5151", new HashMap<>(Map.of("active", true)));
        String thread = FirebaseFirestore.getInstance().collection("apps/tahiti/threads")
                .add(new ChatThread("", new Date(), "7", "Guide", false, members)).getResult().getId();
        GuideActivity screen = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ChatConversationDialog.showThread(screen.getSupportFragmentManager(), thread, "7");
        settle(10);

        // What the open conversation answers, and what the trip sync listeners hear.
        List<Integer> answers = new ArrayList<>();
        IntentFilter afterTheApp = new IntentFilter("ba3.com.tahiti");
        afterTheApp.setPriority(-1000);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent refresh) {
                answers.add(getResultCode());
            }
        }, afterTheApp);
        List<String> synced = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent sync) {
                synced.add(sync.getStringExtra("voyageID") + "/" + sync.getStringExtra("threadID"));
            }
        }, new IntentFilter("ba1.com.tahiti"));

        // Firebase's push receiver binds the app's messaging service within the app.
        Intent messaging = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(messaging,
                new ComponentName(app, MyFcmListenerService.class),
                Robolectric.setupService(MyFcmListenerService.class).onBind(messaging));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        push.putExtra("from", "/topics/voyage_7");
        push.putExtra("google.message_id", "0:1");
        push.putExtra("voyageID", "7");
        push.putExtra("threadID", thread);
        app.sendBroadcast(push);
        for (int i = 0; i < 100 && (answers.isEmpty() || synced.isEmpty()); i++) {
            settle(1);
        }
        assertEquals(List.of(Activity.RESULT_OK), answers);
        assertEquals(List.of("7/" + thread), synced);
        assertEquals(List.of(), AppStart.Reported.errors);
    }
}
