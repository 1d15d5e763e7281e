package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.textfield.TextInputLayout;
import com.velbevik.dao.AppDatabase;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.guide.GuideActivity;

import contentserver.ContentServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The platform's part and the app's start, as the job tests play them under Robolectric. A test
 * class runs with {@code @Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class})}
 * and holds {@code @Rule public final AppStart app = new AppStart();}: each of its tests is then a
 * fresh install in a new process, on a device with room for the guide, whose location service
 * binds and whose manifest's startup provider (WorkManager) runs; after it, the content server
 * stand-in that serve() started stops. The static members
 * start the launcher, wait for what the app's background steps post back to the main thread, and
 * read what the screens show.
 */
public final class AppStart extends ExternalResource {

    /** The sample guide of the content server stand-in. */
    public static final File SAMPLE_GUIDE = new File("stubs/content");

    /** Play services answers the async install on the main thread, as on a device that has it. */
    @Implements(ProviderInstaller.class)
    public static class PlayServices {
        @Implementation
        protected static void installIfNeededAsync(Context context, ProviderInstaller.ProviderInstallListener listener) {
            new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
        }
    }

    /** Keeps what the app's ExceptionReporter swallows, so that a swallowed failure is seen. */
    @Implements(ExceptionReporter.class)
    public static class Reported {
        public static final List<Throwable> errors = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void logException(Throwable e, boolean toLogFile) {
            errors.add(e);
        }

        /** The swallowed exceptions but those of the kind. */
        public static List<Throwable> besides(Class<? extends Throwable> kind) {
            List<Throwable> found = new ArrayList<>(errors);
            found.removeIf(kind::isInstance);
            return found;
        }

        /** The swallowed exceptions that passed through a class whose name starts with one of the prefixes. */
        public static List<Throwable> thrownIn(String... prefixes) {
            List<Throwable> found = new ArrayList<>();
            for (Throwable t : errors) {
                boolean in = false;
                for (StackTraceElement frame : t.getStackTrace()) {
                    for (String prefix : prefixes) {
                        in |= frame.getClassName().startsWith(prefix);
                    }
                }
                if (in) {
                    found.add(t);
                }
            }
            return found;
        }
    }

    /** The content server stand-in that serve() started, or null. */
    public ContentServer server;

    @Override
    protected void before() {
        newProcess();
        Reported.errors.clear();
        // A device with room for the guide: 400 MiB free in its data and external storage.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 102400, 102400, 102400);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 102400, 102400, 102400);
        // Android names the default process after the package, and starts the manifest's providers
        // in it; WorkManager runs work only there.
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.tahiti.androidx-startup");
        // A bound service hands back its binder.
        Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class), Robolectric.setupService(LocationService.class).onBind(intent));
    }

    @Override
    protected void after() {
        System.clearProperty("local.server");
        if (server != null) {
            server.stop();
        }
        newProcess();
    }

    /** Starts the content server stand-in on the folder, in place of the one before, and points the app's hosts at it. */
    public ContentServer serve(File folder) throws IOException {
        if (server != null) {
            server.stop();
        }
        server = new ContentServer(folder);
        System.setProperty("local.server", server.url());
        return server;
    }

    /**
     * A new process: the app's process-wide singletons (database, storage paths, settings, importer,
     * map caches), its current trip and WorkManager, which stay between the tests of one Robolectric
     * sandbox, go.
     */
    private static void newProcess() {
        try {
            for (Class<?> owner : new Class<?>[] {SuggestionDao.class, AppDatabase.class, StoragePaths.class,
                    IndexImporter.class, AppSettings.class, MapManager.class}) {
                Field instance = owner.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            for (Field field : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDefaultInstance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Trip.clearCache();
    }

    /**
     * Starts the launcher, which copies the guide database, opens the guide home and finishes; its
     * own reads run without an SQL error. Returns the guide home's intent.
     */
    public static Intent launch() throws InterruptedException {
        GuideContainerSplashScreenActivity splash = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
        // The start steps run on the app's background executor and post back to the main thread.
        Intent home = next(GuideActivity.class);
        assertTrue(splash.isFinishing());
        for (Throwable t : Reported.errors) {
            for (Throwable c = t; c != null; c = c.getCause()) {
                assertFalse("SQL error at the start: " + c, c instanceof SQLiteException);
            }
        }
        return home;
    }

    /**
     * Starts the launcher and runs the data setup that it asks for (DownloadIntentService, action 2)
     * to its end, as the system runs a started service. Returns the guide home's intent.
     */
    public static Intent install() throws InterruptedException {
        Intent home = launch();
        Application app = RuntimeEnvironment.getApplication();
        Intent setup = shadowOf(app).getNextStartedService();
        while (setup != null && !DownloadIntentService.class.getName().equals(setup.getComponent().getClassName())) {
            setup = shadowOf(app).getNextStartedService();
        }
        assertNotNull("no data setup was started", setup);
        assertEquals(2, setup.getIntExtra("action", -1));
        // The service works on its own thread and stops itself when the request is done.
        ServiceController<DownloadIntentService> service = Robolectric.buildService(DownloadIntentService.class, setup).create();
        service.startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue("the data setup did not end", shadowOf(service.get()).isStoppedBySelf());
        return home;
    }

    /** Lets the background steps post back to the main thread for that many rounds of 50 ms. */
    public static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for what a background step brings, up to two minutes by the clock: on a busy machine the
     * app's threads may get little time.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            settle(1);
        }
    }

    /** Waits for the app to start the screen, passing over the others it starts meanwhile; returns its intent. */
    public static Intent next(Class<?> screen) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        if (started[0] == null) {
            throw new AssertionError("no " + screen.getSimpleName() + " was opened");
        }
        return started[0];
    }

    /** Waits for the list's loader, which runs in the background, to give it rows. */
    public static RecyclerView loaded(RecyclerView list) throws InterruptedException {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertTrue("the list loaded nothing", list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Lays the list out on a phone-sized screen. */
    public static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    /** Lays out the first list in the view once it has rows, and returns the row that shows the text. */
    public static View row(View view, String text) throws InterruptedException {
        RecyclerView list = layout(loaded(find(view, RecyclerView.class)));
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + ": " + texts(list));
    }

    /** The texts, hints and errors that a user sees under the view, each followed by "|". */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextInputLayout) {
                append(texts, ((TextInputLayout) view).getHint());
                append(texts, ((TextInputLayout) view).getError());
            }
            if (view instanceof TextView) {
                append(texts, ((TextView) view).getText());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    private static void append(StringBuilder texts, CharSequence text) {
        if (text != null && text.length() > 0) {
            texts.append(text).append('|');
        }
    }

    /** Title and text of the message that the screen shows, as "title / text". */
    public static String message(FragmentActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.toString());
        assertNotNull("no message shown", dialog);
        return dialog.getArguments().getString("title_key") + " / " + dialog.getArguments().getString("KY_TEXT");
    }

    /** The first fragment of the type among the manager's fragments and their children. */
    public static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            Fragment found = type.isInstance(fragment) ? fragment : (Fragment) find(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return type.cast(found);
            }
        }
        return null;
    }

    /** The first view of the type in the view's tree. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Writes to the app's database, as its importers do. */
    public static void sql(String statement, String... args) {
        SuggestionDao.getInstance(RuntimeEnvironment.getApplication()).execSqlNow(statement, args);
    }

    /** The rows of a query, one a line, each as its columns joined by spaces. */
    public static String rows(String query) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = SuggestionDao.getInstance(RuntimeEnvironment.getApplication()).rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    rows.append(i > 0 ? " " : rows.length() > 0 ? "\n" : "").append(cursor.getString(i));
                }
            }
        }
        return rows.toString();
    }
}
