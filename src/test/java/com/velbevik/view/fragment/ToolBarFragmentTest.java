package com.velbevik.view.fragment;

import static com.velbevik.AppStart.launch;
import static com.velbevik.AppStart.loaded;
import static com.velbevik.AppStart.next;
import static com.velbevik.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.AppStart;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.tahiti.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The guide home as the launcher opens it: its dashboard list and menu buttons, and the bottom bar,
 * whose guide tab is highlighted and whose other rows each start their screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class ToolBarFragmentTest {

    @Rule
    public final AppStart start = new AppStart();

    @Test
    public void guideHomeShowsItsTabAndEachRowOpensItsScreen() throws InterruptedException {
        Intent home = launch();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, home).setup().get();
        RecyclerView list = guide.findViewById(R.id.recyclerViewList);
        assertNotNull("no dashboard list", list);
        // The dashboard loader runs in the background and posts back to the main thread.
        settle(20);
        assertFalse(guide.isFinishing());
        assertTrue(list.isShown());
        assertNotNull("the dashboard loader delivered nothing", list.getAdapter());
        for (int id : new int[] {R.id.favoriteBtn, R.id.searchBtn, R.id.nearByBtn, R.id.augmentedRealityBtn}) {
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
        // Each tab shows its word, and More its icon.
        String[] words = {"Guide", "My trip", "Map", "Share", "More"};
        int[] tabs = {R.id.guideTB, R.id.myTripTB, R.id.mapTB, R.id.shareTB, R.id.moreTB};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(words[i], ((TextView) guide.findViewById(tabs[i])).getText().toString());
        }
        assertNotNull(((TextView) guide.findViewById(R.id.moreIcon)).getCompoundDrawables()[1]);

        // Each row of a fresh guide home starts its screen; My trip decides in the background.
        guide.findViewById(R.id.myTripRL).performClick();
        next(MyTripActivity.class);
        Robolectric.buildActivity(GuideActivity.class, home).setup().get().findViewById(R.id.mapRL).performClick();
        next(MapViewActivity.class);
        Robolectric.buildActivity(GuideActivity.class, home).setup().get().findViewById(R.id.moreRL).performClick();
        MorePanelListActivity panel = Robolectric.buildActivity(MorePanelListActivity.class, next(MorePanelListActivity.class)).setup().get();
        // The panel fragment's root view is its list, built in a background loader.
        RecyclerView rows = (RecyclerView) panel.getSupportFragmentManager().findFragmentByTag("MorePanelFragment").getView();
        assertFalse(panel.isFinishing());
        assertTrue(loaded(rows).isShown());
    }
}
