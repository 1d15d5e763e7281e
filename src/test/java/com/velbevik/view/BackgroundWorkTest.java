package com.velbevik.view;

import static com.velbevik.AppStart.SAMPLE_GUIDE;
import static com.velbevik.AppStart.find;
import static com.velbevik.AppStart.launch;
import static com.velbevik.AppStart.layout;
import static com.velbevik.AppStart.loaded;
import static com.velbevik.AppStart.next;
import static com.velbevik.AppStart.settle;
import static com.velbevik.AppStart.sql;
import static com.velbevik.AppStart.texts;
import static com.velbevik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velbevik.AppStart;
import com.velbevik.api.Client;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.location.GeofenceManager;
import com.velbevik.dao.services.location.GeolocationService;
import com.velbevik.helpers.ActivityUtils;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.location2.LocationCache;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.poi.Trip;
import com.velbevik.services.GeofenceBroadcastReceiver;
import com.velbevik.services.MyFcmListenerService;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.chat.ChatThread;
import com.velbevik.view.fragment.chat.MessageDocument;
import com.velbevik.view.fragment.chat.thread.ChatConversationDialog;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Background work as Android starts it: a boot broadcast, and a trip the traveller opens, queue
 * the location work, which WorkManager runs and which posts the position to the travel API; a push
 * data message reaches the open chat conversation and the trip sync listeners, and one tapped
 * while no screen is open reaches the next screen; storing a trip's details arms the review
 * reminder; entering a place's geofence notifies it. The test plays the platform's part (AppStart,
 * with the manifest's WorkManager provider): the fused location provider has a fix, the messaging
 * service is bound as Firebase's push receiver binds it, and the job scheduler runs the work
 * enqueued for a job service. The travel API stand-in knows the stored traveller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class, SharedJobsTest.DeviceLocation.class,
        BackgroundWorkTest.Jobs.class, BackgroundWorkTest.VoyageAnswer.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.google.android.gms.location.LocationServices",
                "com.velbevik.tools.ExceptionReporter", "com.velbevik.api.Client"})
public class BackgroundWorkTest {

    @Rule
    public final AppStart start = new AppStart();

    /** The platform's job scheduler, which keeps the work enqueued for a job service, to run it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<JobWorkItem> work = new CopyOnWriteArrayList<>();
        static final List<String> services = new CopyOnWriteArrayList<>();

        @Implementation(minSdk = 26)
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            services.add(job.getService().getClassName());
            work.add(item);
            return super.enqueue(job, item);
        }

        /** Runs the work enqueued for the service, as the system runs its job. */
        static void run(Class<?> service, Consumer<Intent> onHandleWork) {
            for (int i = 0; i < work.size(); i++) {
                if (service.getName().equals(services.get(i))) {
                    onHandleWork.accept(work.get(i).getIntent());
                }
            }
        }
    }

    /** The travel API's answer to a trip's details, whose request stops on an empty encrypted key (README). */
    @Implements(Client.class)
    public static class VoyageAnswer {
        static JSONObject voyage;

        @Implementation
        protected static HttpResponse<String> getVoyage(int voyageId, long timestamp, Context context) {
            HttpResponse<String> answer = new HttpResponse<>(200);
            answer.body = voyage.toString();
            return answer;
        }
    }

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
        Jobs.work.clear();
        Jobs.services.clear();
    }

    /** A confirmed trip from yesterday to three days on that allows tracking. */
    private static JSONObject voyage() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return new JSONObject().put("id", 7).put("name", "Moorea").put("booking_status", "confirmed")
                .put("start_date", day.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))))
                .put("end_date", day.format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3))))
                .put("manage_allow_travellers_tracking", true).put("excluded_pois", new JSONObject());
    }

    /** A chat thread of the trip 7 between the traveller and the agent, as the chat stores it. */
    private static String chatThread() {
        Map<String, Map<String, Object>> members = new HashMap<>();
        members.put("4242", new HashMap<>(Map.of("active", true)));
        members.put("5151", new HashMap<>(Map.of("active", true)));
        return FirebaseFirestore.getInstance().collection("apps/tahiti/threads")
                .add(new ChatThread("", new Date(), "7", "Guide", false, members)).getResult().getId();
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
        // The trip, as VoyageSync stores the list and the trip's details; storing the details
        // queues the work, which ends at once as no trip is open yet.
        JSONObject voyage = voyage();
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
        String thread = chatThread();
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

    @Test
    public void chatPushTappedWhileClosedOpensItsConversationOnTheNextScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String thread = chatThread();
        // The push's notification opens the launcher with the message's data; the splash keeps the
        // message, and the guide home it opens shows it.
        Intent tapped = new Intent(app, GuideContainerSplashScreenActivity.class).putExtra("voyageID", "7").putExtra("threadID", thread);
        Robolectric.buildActivity(GuideContainerSplashScreenActivity.class, tapped).setup();
        Intent home = next(GuideActivity.class);
        assertTrue(AppSettings.getInstance(app).getBoolean("has_message_nis", false));
        GuideActivity screen = Robolectric.buildActivity(GuideActivity.class, home).setup().get();
        waitFor(() -> find(screen.getSupportFragmentManager(), ChatConversationDialog.class) != null);
        assertEquals(thread, find(screen.getSupportFragmentManager(), ChatConversationDialog.class).getArguments().getString("threadId"));
        // Replayed once: the stored message is gone.
        assertFalse(AppSettings.getInstance(app).getBoolean("has_message_nis", false));
        assertEquals(List.of(), AppStart.Reported.errors);
    }

    @Test
    public void storingATripArmsTheReviewReminderThatOpensTheReviewList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SuggestionDao dao = SuggestionDao.getInstance(app);
        // Today's activity of the traveller's trip is a reviewable place, and the agency reviews
        // activities.
        sql("insert into ZPOI (ZIDMTRIP, ZNAME, ZREVIEWABLE, ZISACTIVE) values (1003, 'Pearl Museum', 1, 1)");
        Trip trip = Trip.getCurrent(dao);
        trip.setStartDate(System.currentTimeMillis());
        trip.setEndDate(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2));
        Trip.saveCurrent(trip, true, dao);
        sql("insert into ZVISIT (ZTRIP, ZPOI, ZDAYNUMBER) values (?, 1003, 1)", String.valueOf(trip.pk));
        JSONObject voyage = voyage().put("group_infos", new JSONArray().put(new JSONObject().put("group_id", 5).put("can_review_activities", true)));
        JSONObject answer = new JSONObject().put("voyages", new JSONArray().put(voyage));
        assertEquals(0, (int) CompletableFuture.supplyAsync(() -> VoyageSync.importVoyages(answer, null, app)).get());
        sql("update ZVOYAGE set ZISMAIN=1 where ZIDMTRIP=7");

        // The trip's details are stored (the trip list's refresh), and the system runs the event
        // work that this enqueued.
        VoyageAnswer.voyage = new JSONObject().put("voyage", voyage);
        GuideLoadVoyageActivity trips = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        settle(5);
        AppStart.Reported.errors.clear();
        VoyageSync.refreshVoyage(7, true, trips);
        Jobs.run(EventIntentService.class, Robolectric.buildService(EventIntentService.class).create().get()::onHandleWork);

        // The reminder's alarm rings: its notification opens the review list.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<PendingIntent> reminders = shadowOf(alarms).getScheduledAlarms().stream().map(a -> a.operation)
                .filter(p -> "com.tahiti.action.URR".equals(shadowOf(p).getSavedIntent().getAction())).collect(Collectors.toList());
        assertEquals(1, reminders.size());
        reminders.get(0).send();
        settle(5);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(146);
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        UserReviewListActivity reviews = Robolectric.buildActivity(UserReviewListActivity.class, opened[opened.length - 1]).setup().get();
        assertEquals("Pearl Museum|", texts(layout(loaded(find(reviews.getWindow().getDecorView(), RecyclerView.class)))));
        assertEquals(List.of(), AppStart.Reported.errors);
    }

    @Test
    public void enteringAPlacesGeofenceNotifiesItsNameAndDistance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        sql("insert into ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZLATITUDE, ZLONGITUDE, ZISACTIVE) values (3, 1003, 'Pearl Museum', -17.535, -149.569, 1)");
        GeofenceManager.setGeofenceActive(app, true);
        // The device's last fix, 54 m south of the place.
        Location fix = new Location("gps");
        fix.setLatitude(-17.535 - 54 / 111195.0);
        fix.setLongitude(-149.569);
        fix.setTime(System.currentTimeMillis());
        LocationCache.getInstance().setLocation(fix);

        // Play services reports the entry into the place's geofence; the system runs the work.
        Parcel fence = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId("3").setCircularRegion(-17.535, -149.569, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()).writeToParcel(fence, 0);
        app.sendBroadcast(new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<>(List.of(fence.marshall())))
                .putExtra("com.google.android.location.intent.extra.triggering_location", fix));
        settle(1);
        Jobs.run(GeolocationService.class, Robolectric.buildService(GeolocationService.class).create().get()::onHandleWork);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals("Pearl Museum at 54 m", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of(), AppStart.Reported.errors);
    }

    /** A message that the agent writes after the traveller came back to the open conversation shows in it. */
    @Test
    public void conversationShowsMessagesWrittenAfterTheAppReturns() throws Exception {
        String thread = chatThread();
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        GuideActivity screen = controller.get();
        ChatConversationDialog.showThread(screen.getSupportFragmentManager(), thread, "7");
        settle(10);
        addAgentMessage(thread, "Ia ora na");
        ChatConversationDialog dialog = find(screen.getSupportFragmentManager(), ChatConversationDialog.class);
        RecyclerView list = find(dialog.getView(), RecyclerView.class);
        waitFor(() -> texts(layout(list)).contains("Ia ora na"));

        // The traveller switches to another app and back.
        controller.pause().stop().restart().start().resume();
        settle(10);
        addAgentMessage(thread, "Your transfer leaves at 9");
        waitFor(() -> texts(layout(list)).contains("Your transfer leaves at 9"));
        String shown = texts(layout(list));
        assertTrue(shown, shown.contains("Your transfer leaves at 9"));
        assertEquals(shown, shown.indexOf("Ia ora na"), shown.lastIndexOf("Ia ora na"));
        assertEquals(List.of(), AppStart.Reported.errors);
    }

    private static void addAgentMessage(String thread, String text) {
        MessageDocument message = new MessageDocument();
        message.text = text;
        message.creatorID = "5151";
        message.delivered = true;
        message.createdAt = new Date();
        FirebaseFirestore.getInstance().collection("apps/tahiti/threads/" + thread + "/messages").add(message);
    }
}
