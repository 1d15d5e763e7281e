package com.velbevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.security.ProviderInstaller;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.view.guide.GuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Starts the launcher as Android does. The test plays the platform's part: a device with Google
 * Play services installs the security provider, and a bound service hands back its binder. The
 * prebuilt guide database is not in the checkout, so the guide counts as incomplete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplashStartTest.PlayServicesProviderInstaller.class,
        instrumentedPackages = "com.google.android.gms.security")
public class SplashStartTest {

    /** Play services answers the async install on the main thread, as on a device that has it. */
    @Implements(ProviderInstaller.class)
    public static class PlayServicesProviderInstaller {
        @Implementation
        protected static void installIfNeededAsync(Context context, ProviderInstaller.ProviderInstallListener listener) {
            new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
        }
    }

    @Before
    public void bindLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class),
                Robolectric.setupService(LocationService.class).onBind(intent));
    }

    @Test
    public void splashOpensGuideAndStartsDataSetup() throws InterruptedException {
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
        Intent setup = shadowOf(splash).getNextStartedService();
        while (setup != null && !DownloadIntentService.class.getName().equals(setup.getComponent().getClassName())) {
            setup = shadowOf(splash).getNextStartedService();
        }
        assertNotNull("no data setup was started", setup);
        assertEquals(2, setup.getIntExtra("action", -1));
    }
}
