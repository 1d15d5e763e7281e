package com.velbevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.tahiti.R;
import com.velbevik.dao.AppDatabase;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.MapManager;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.guide.GuideActivity;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The guide home's tag link (an ancillary whose url is mtrip://tag/N) on the sample guide of the
 * content server stand-in: the tile shows once the traveller's trip tags POIs of the guide, and
 * opens the guide's list of the POIs with that tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SplashStartTest.PlayServicesProviderInstaller.class, SplashStartTest.RecordingReporter.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools"})
public class TagLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;

    @After
    public void stopContentServer() throws ReflectiveOperationException {
        System.clearProperty("local.server");
        server.stop();
        newProcess();
    }

    /** Drops the app's process-wide singletons, which stay between the tests of one sandbox. */
    private static void newProcess() throws ReflectiveOperationException {
        for (Class<?> owner : new Class<?>[] {SuggestionDao.class, AppDatabase.class, StoragePaths.class,
                IndexImporter.class, AppSettings.class, MapManager.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void tagLinkListsTheTaggedPois() throws Exception {
        // A fresh install in a new process, on a device with room for the guide.
        newProcess();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 102400, 102400, 102400);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 102400, 102400, 102400);
        server = new ContentServer(new File("stubs/content"));
        System.setProperty("local.server", server.url());
        Intent bind = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, LocationService.class), Robolectric.setupService(LocationService.class).onBind(bind));
        // The first start downloads the guide, the second selects it.
        start();
        Intent home = start();
        // The traveller's trip tags two of the guide's sights with its travel tag 7.
        for (String poi : new String[] {"1001", "1003"}) {
            SuggestionDao.getInstance(app).execSqlNow("INSERT INTO ZMODELTRAVELTAG (ZDESTINATIONID, ZMODELID, ZMODELIDSHARE, ZTAG, ZMODELTYPE) VALUES (?, ?, -1, 7, 'poi')",
                    new String[] {String.valueOf(AppSettings2.getCategoryId(app)), poi});
        }
        SplashStartTest.RecordingReporter.logged.clear();

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, home).setup().get();
        RecyclerView tiles = layout(loaded(guide.findViewById(R.id.recyclerViewList)));
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (texts(tiles.getChildAt(i)).contains("Trip picks")) {
                tiles.getChildAt(i).performClick();
            }
        }
        Intent browse = next(guide);
        assertEquals(GuideBrowserListActivity.class.getName(), browse.getComponent().getClassName());
        GuideBrowserListActivity list = Robolectric.buildActivity(GuideBrowserListActivity.class, browse).setup().get();
        RecyclerView pois = layout(loaded(list.findViewById(R.id.recyclerViewList)));
        assertEquals(2, pois.getAdapter().getItemCount());
        String rows = texts(pois);
        assertTrue(rows, rows.contains("Black Sand Beach|") && rows.contains("Pearl Museum|") && rows.contains("Museums|"));
        assertFalse(rows, rows.contains("Lagoon Beach Park"));
        // Glide finds no picture in the offline pictures folder, as on the subject's own list.
        assertEquals(List.of(), SplashStartTest.RecordingReporter.logged.stream().filter(e -> !(e instanceof GlideException)).collect(Collectors.toList()));
    }

    /** Starts the launcher and runs the data setup it asks for; returns the guide home's intent. */
    private Intent start() throws InterruptedException {
        GuideContainerSplashScreenActivity splash = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
        Intent home = next(splash);
        Intent setup = shadowOf(splash).getNextStartedService();
        while (!DownloadIntentService.class.getName().equals(setup.getComponent().getClassName())) {
            setup = shadowOf(splash).getNextStartedService();
        }
        ServiceController<DownloadIntentService> service = Robolectric.buildService(DownloadIntentService.class, setup).create();
        service.startCommand(0, 1);
        for (int i = 0; i < 1200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static Intent next(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(next == null ? 50 : 0);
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
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
