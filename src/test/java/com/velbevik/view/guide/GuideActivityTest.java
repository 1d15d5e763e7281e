package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.services.location.LocationService;
import com.velbevik.view.SplashStartTest;
import com.tahiti.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Opens the guide home as the splash does (a plain intent, no extras) and checks what the user
 * sees: the dashboard list with its menu buttons and the five tabs of the bottom bar, the guide
 * tab highlighted. The guide database is not in the checkout, so the list loads no items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplashStartTest.PlayServicesProviderInstaller.class,
        instrumentedPackages = "com.google.android.gms.security")
public class GuideActivityTest {

    @Before
    public void bindLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class),
                Robolectric.setupService(LocationService.class).onBind(intent));
    }

    @Test
    public void guideHomeShowsDashboardAndToolbar() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, GuideActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        RecyclerView list = guide.findViewById(R.id.recyclerViewList);
        assertNotNull("no dashboard list", list);
        // The dashboard loader runs in the background and posts back to the main thread.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(guide.isFinishing());
        assertTrue(list.isShown());
        // With no guide database the dashboard query fails inside the loader, which reports it
        // and hands the adapter no items: the list is there and empty.
        assertNotNull("the dashboard loader delivered nothing", list.getAdapter());
        assertEquals(0, list.getAdapter().getItemCount());
        for (int id : new int[] {R.id.favoriteBtn, R.id.searchBtn, R.id.nearByBtn, R.id.augmentedRealityBtn}) {
            assertNotNull(guide.findViewById(id));
            assertTrue(guide.findViewById(id).hasOnClickListeners());
        }
        for (int id : new int[] {R.id.guideRL, R.id.myTripRL, R.id.mapRL, R.id.shareRL, R.id.moreRL}) {
            View row = guide.findViewById(id);
            assertNotNull("a toolbar row is missing", row);
            assertTrue(row.isShown());
            assertTrue(row.hasOnClickListeners());
        }
        // The guide tab is the highlighted one.
        int selected = ContextCompat.getColor(guide, R.color.bottomBarTextIconColor);
        int unselected = ContextCompat.getColor(guide, R.color.bottomBarTextIconColor_unselected);
        assertEquals(selected, ((TextView) guide.findViewById(R.id.guideTB)).getCurrentTextColor());
        for (int id : new int[] {R.id.myTripTB, R.id.mapTB, R.id.shareTB, R.id.moreTB}) {
            assertEquals(unselected, ((TextView) guide.findViewById(id)).getCurrentTextColor());
        }
    }
}
