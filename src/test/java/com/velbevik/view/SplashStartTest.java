package com.velbevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.security.ProviderInstaller;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.date.MapDataManager;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

/**
 * Starts the launcher as Android does. The test plays the platform's part: a device with Google
 * Play services installs the security provider, and a bound service hands back its binder. The
 * start copies the guide database from the assets; the guide has no content yet, so the splash
 * opens the guide home and starts the data setup.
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

    @Before
    public void bindLocationService() {
        RecordingReporter.logged.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class),
                Robolectric.setupService(LocationService.class).onBind(intent));
    }

    @Test
    public void splashOpensGuideAndStartsDataSetup() throws Exception {
        // The asset holds the one database file at version 140, the version AppDatabase opens, so
        // neither onCreate nor onUpgrade runs on it.
        try (ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("data/poi_db_main_140"))) {
            assertEquals("poi_db_main_140", zip.getNextEntry().getName());
            DataInputStream header = new DataInputStream(zip);
            header.skipBytes(60);
            assertEquals(140, header.readInt());
            assertNull(zip.getNextEntry());
        }
        GuideContainerSplashScreenActivity splash = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
        Intent next = null;
        // The start steps run on the app's background executor and post back to the main thread.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull("the splash opened no screen", next);
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        File dbFile = splash.getDatabasePath("poi_db_main_140");
        assertTrue(AppSettings.isDbDone(splash));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            assertEquals(140, db.getVersion());
            db.execSQL("INSERT INTO ZDELETEDOBJECTS (ZOBJECTCLASS) VALUES ('kept')");
        }
        // The guide home reads its dashboard (Subject.buildGuideItems): a guide with no content has none.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        RecyclerView list = guide.findViewById(R.id.recyclerViewList);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, list.getAdapter().getItemCount());
        // The next start finds the database done and does not copy it again.
        MapDataManager.prepareTahitiData(splash.getApplicationContext());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(1, db.rawQuery("SELECT 1 FROM ZDELETEDOBJECTS WHERE ZOBJECTCLASS='kept'", null).getCount());
        }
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
    }
}
