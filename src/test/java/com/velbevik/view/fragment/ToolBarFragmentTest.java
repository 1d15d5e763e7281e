package com.velbevik.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.services.location.LocationService;
import com.velbevik.view.SplashStartTest;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.tahiti.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Opens the guide home as GuideActivityTest does and taps the bottom bar rows: each one starts
 * its screen. The guide database is not in the checkout, so no trip is current.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplashStartTest.PlayServicesProviderInstaller.class,
        instrumentedPackages = "com.google.android.gms.security")
public class ToolBarFragmentTest {

    @Before
    public void bindLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class),
                Robolectric.setupService(LocationService.class).onBind(intent));
    }

    /** Opens a fresh guide home, taps the row and waits for the screen it starts. */
    private static Intent tap(int rowId) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, GuideActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(guide).getNextStartedActivity() != null) {
            // drop anything the home started on its own
        }
        guide.findViewById(rowId).performClick();
        Intent next = null;
        // My trip decides in the background and posts back to the main thread.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(guide).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull("the row opened no screen", next);
        return next;
    }

    @Test
    public void myTripOpensMyTrip() throws InterruptedException {
        assertEquals(MyTripActivity.class.getName(), tap(R.id.myTripRL).getComponent().getClassName());
    }

    @Test
    public void mapOpensMap() throws InterruptedException {
        assertEquals(MapViewActivity.class.getName(), tap(R.id.mapRL).getComponent().getClassName());
    }

    @Test
    public void moreOpensMorePanel() throws InterruptedException {
        Intent more = tap(R.id.moreRL);
        assertEquals(MorePanelListActivity.class.getName(), more.getComponent().getClassName());
        MorePanelListActivity panel = Robolectric.buildActivity(MorePanelListActivity.class, more).setup().get();
        // The panel fragment's root view is its list; the layout's fragment tag gives that root
        // the fragment's id.
        RecyclerView list = (RecyclerView) panel.getSupportFragmentManager().findFragmentByTag("MorePanelFragment").getView();
        assertNotNull("the More screen has no list", list);
        // The panel list is built in a background loader that posts back to the main thread.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(panel.isFinishing());
        assertTrue(list.isShown());
        assertNotNull("the panel loader delivered nothing", list.getAdapter());
        assertTrue(list.getAdapter().getItemCount() > 0);
    }
}
