package com.velbevik.view.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.velbevik.dao.AppDatabase;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The app on the sample guide, as SplashStartTest starts it: a fresh install against the content
 * server stand-in, a first start that downloads the guide and a second one that selects it; then
 * the screen steps the trip tests take.
 */
public final class SampleGuideApp {

    /** Records what the app's ExceptionReporter swallows. */
    @Implements(ExceptionReporter.class)
    public static class Reported {
        public static final List<Throwable> errors = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void logException(Throwable e, boolean toLogFile) {
            errors.add(e);
        }
    }

    ContentServer server;

    /** Installs the app and starts it twice; returns the guide home's intent of the second start. */
    public Intent start() throws IOException, ReflectiveOperationException, InterruptedException {
        newProcess();
        server = new ContentServer(new File("stubs/content"));
        System.setProperty("local.server", server.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class),
                Robolectric.setupService(LocationService.class).onBind(intent));
        launch();
        return launch();
    }

    /** Fails on what the app reported, pictures that the guide download did not bring aside. */
    public static void assertNoErrors() {
        List<Throwable> errors = new ArrayList<>();
        for (Throwable error : Reported.errors) {
            if (!(error instanceof GlideException)) {
                errors.add(error);
            }
        }
        assertEquals(new ArrayList<Throwable>(), errors);
    }

    public void stop() throws ReflectiveOperationException {
        System.clearProperty("local.server");
        server.stop();
        newProcess();
    }

    private static void newProcess() throws ReflectiveOperationException {
        for (Class<?> owner : new Class<?>[] {SuggestionDao.class, AppDatabase.class, StoragePaths.class,
                IndexImporter.class, AppSettings.class, MapManager.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static Intent launch() throws InterruptedException {
        GuideContainerSplashScreenActivity splash = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
        Intent home = next(splash);
        Intent setup;
        do {
            setup = shadowOf(splash).getNextStartedService();
        } while (setup != null && !DownloadIntentService.class.getName().equals(setup.getComponent().getClassName()));
        assertNotNull("no data setup was started", setup);
        ServiceController<DownloadIntentService> service = Robolectric.buildService(DownloadIntentService.class, setup).create();
        service.startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue("the data setup did not end", shadowOf(service.get()).isStoppedBySelf());
        return home;
    }

    /** Background steps post back to the main thread. */
    public static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to a minute for what a background step brings. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            settle(1);
        }
    }

    /** The next screen the activity starts. */
    public static Intent next(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("no screen was opened", next[0]);
        return next[0];
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(10);
        return activity;
    }

    /** The first fragment of the type, searched through the child fragments. */
    public static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            Object found = type.isInstance(fragment) ? fragment : find(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return type.cast(found);
            }
        }
        return null;
    }

    /** Lays the list out on a phone-sized screen. */
    public static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    /** The first list in the view tree. */
    public static RecyclerView list(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the list's rows, lays it out and taps the row showing the text. */
    public static void tapRow(RecyclerView list, String text) throws InterruptedException {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text + "|")) {
                list.getChildAt(i).performClick();
                settle(10);
                return;
            }
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    /** The texts the view shows, each followed by "|". */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            texts.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
