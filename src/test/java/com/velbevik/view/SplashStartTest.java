package com.velbevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.security.ProviderInstaller;
import com.velbevik.dao.AppDatabase;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.guide.adapter.GuideAdapter;
import com.velbevik.view.guide.model.GuideItem;
import com.tahiti.R;

import contentserver.ContentServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the launcher as Android does, against the content server stand-in (stubs/contentserver)
 * that the setting local.server points the app's hosts at. The test plays the platform's part: a
 * device with Google Play services installs the security provider, a bound service hands back its
 * binder, and the service that the splash starts runs its start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SplashStartTest.PlayServicesProviderInstaller.class, SplashStartTest.RecordingReporter.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools"})
public class SplashStartTest {

    /** Play services answers the async install on the main thread, as on a device that has it. */
    @Implements(ProviderInstaller.class)
    public static class PlayServicesProviderInstaller {
        @Implementation
        protected static void installIfNeededAsync(Context context, ProviderInstaller.ProviderInstallListener listener) {
            new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
        }
    }

    /** Keeps what the app's ExceptionReporter swallows, so that a failed read is seen. */
    @Implements(ExceptionReporter.class)
    public static class RecordingReporter {
        static final List<Throwable> logged = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void logException(Throwable e, boolean toLogFile) {
            logged.add(e);
        }
    }

    @Rule
    public TemporaryFolder emptyFolder = new TemporaryFolder();

    private ContentServer server;
    /** The download's status broadcasts (fbMode), in their order. */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void startContentServerAndBindLocationService() throws IOException, ReflectiveOperationException {
        newProcess();
        RecordingReporter.logged.clear();
        // A device with room for the guide: 400 MiB free in its data and external storage.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 102400, 102400, 102400);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 102400, 102400, 102400);
        serve(new File("stubs/content"));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class),
                Robolectric.setupService(LocationService.class).onBind(intent));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent status) {
                statuses.add(status.getIntExtra("fbMode", -1));
            }
        }, new IntentFilter("ba1.com.tahiti"));
    }

    @After
    public void stopContentServer() throws ReflectiveOperationException {
        System.clearProperty("local.server");
        server.stop();
        newProcess();
    }

    /**
     * Each test is a fresh install in a new process: the app's process-wide singletons (database,
     * storage paths, settings, importer, map caches), which stay between the tests of one
     * Robolectric sandbox, are dropped.
     */
    private static void newProcess() throws ReflectiveOperationException {
        for (Class<?> owner : new Class<?>[] {SuggestionDao.class, AppDatabase.class, StoragePaths.class,
                IndexImporter.class, AppSettings.class, MapManager.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private void serve(File folder) throws IOException {
        if (server != null) {
            server.stop();
        }
        server = new ContentServer(folder);
        System.setProperty("local.server", server.url());
    }

    @Test
    public void firstStartDownloadsTheGuideAndTheNextListsItsTiles() throws Exception {
        // The asset holds the one database file at version 140, the version AppDatabase opens, so
        // neither onCreate nor onUpgrade runs on it; the start copies it once and marks it done.
        try (ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("data/poi_db_main_140"))) {
            assertEquals("poi_db_main_140", zip.getNextEntry().getName());
            DataInputStream header = new DataInputStream(zip);
            header.skipBytes(60);
            assertEquals(140, header.readInt());
            assertNull(zip.getNextEntry());
        }
        start();
        assertTrue(AppSettings.isDbDone(RuntimeEnvironment.getApplication()));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("poi_db_main_140").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(140, db.getVersion());
        }
        assertTrue(server.requests.contains("/storage.example/export/v2/download_index/tahiti.json"));
        assertTrue(server.requests.contains("/storage.example/export/v2/tahiti/main.json"));
        assertTrue(server.requests.contains("/storage.example/export/v2/tahiti/cities/11/1.json"));
        SuggestionDao db = SuggestionDao.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(7, count(db, "select count(*) from ZPOI where ZISACTIVE=1 and ZCITY=11"));
        assertEquals(3, count(db, "select count(*) from ZARTICLE"));
        assertTrue(GuideQueries.isGuideComplete(db, "tahiti", false, false, true));

        // A second start finds the guide up to date: of the guide's files only the index is read.
        server.requests.clear();
        Intent home = start();
        for (String request : server.requests) {
            assertTrue(request, !request.startsWith("/storage.example/") || request.endsWith("/download_index/tahiti.json"));
        }
        // and keeps what the first one imported, each POI with its description.
        assertEquals(7, count(db, "select count(*) from ZDESCRIPTION join ZPOI on ZPOI.ZIDMTRIP=ZDESCRIPTION.ZPOI"));

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, home).setup().get();
        RecyclerView tiles = guide.findViewById(R.id.recyclerViewList);
        List<String> titles = new ArrayList<>();
        for (GuideItem item : ((GuideAdapter) loaded(tiles).getAdapter()).items) {
            titles.add(item.lastUpdate);
        }
        for (String title : new String[] {"Sightseeing", "Tours", "Deals", "Weather", "Currency converter",
                "Practical information", "History and culture", "Electricity", "Emergency numbers", "Getting around"}) {
            assertTrue(title + " not in " + titles, titles.contains(title));
        }

        // The first tile is the sightseeing subject: it lists that subject's POIs.
        layout(tiles).getChildAt(0).performClick();
        Intent browse = next(guide);
        assertEquals(GuideBrowserListActivity.class.getName(), browse.getComponent().getClassName());
        GuideBrowserListActivity list = Robolectric.buildActivity(GuideBrowserListActivity.class, browse).setup().get();
        RecyclerView pois = loaded(list.findViewById(R.id.recyclerViewList));
        assertEquals(3, pois.getAdapter().getItemCount());
        assertTrue(texts(layout(pois)).contains("Black Sand Beach"));
    }

    @Test
    public void missingIndexEndsInCantDownload() throws IOException, InterruptedException {
        serve(emptyFolder.getRoot());
        start();
        assertEquals(List.of("/storage.example/export/v2/download_index/tahiti.json"), server.requests);
        assertEquals(Integer.valueOf(121), statuses.get(statuses.size() - 1));
        assertFalse(GuideQueries.isGuideComplete(SuggestionDao.getInstance(RuntimeEnvironment.getApplication()), "tahiti", false, false, true));
    }

    /**
     * Starts the launcher, which opens the guide home and asks for the data setup (action 2), and
     * runs that setup to its end. Returns the intent of the guide home.
     */
    private Intent start() throws InterruptedException {
        GuideContainerSplashScreenActivity splash = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
        // The start steps run on the app's background executor and post back to the main thread.
        Intent home = next(splash);
        assertEquals(GuideActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The start's own reads (languages, guide, map settings, download state) run without an SQL error.
        for (Throwable t : RecordingReporter.logged) {
            for (Throwable c = t; c != null; c = c.getCause()) {
                assertFalse("SQL error at the start: " + c, c instanceof SQLiteException);
            }
        }
        Intent setup = shadowOf(splash).getNextStartedService();
        while (setup != null && !DownloadIntentService.class.getName().equals(setup.getComponent().getClassName())) {
            setup = shadowOf(splash).getNextStartedService();
        }
        assertNotNull("no data setup was started", setup);
        assertEquals(2, setup.getIntExtra("action", -1));

        // The service works on its own thread and stops itself when the request is done.
        ServiceController<DownloadIntentService> service = Robolectric.buildService(DownloadIntentService.class, setup).create();
        service.startCommand(0, 1);
        for (int i = 0; i < 1200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("the data setup did not end", shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static Intent next(android.app.Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull("no screen was opened", next);
        return next;
    }

    /** Waits for the list's loader, which runs in the background and posts back. */
    private static RecyclerView loaded(RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the list loaded nothing", list.getAdapter());
        return list;
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            texts.append(((android.widget.TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private static int count(SuggestionDao db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
