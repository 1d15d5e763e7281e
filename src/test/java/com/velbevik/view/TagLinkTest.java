package com.velbevik.view;

import static com.velbevik.AppStart.SAMPLE_GUIDE;
import static com.velbevik.AppStart.install;
import static com.velbevik.AppStart.layout;
import static com.velbevik.AppStart.loaded;
import static com.velbevik.AppStart.next;
import static com.velbevik.AppStart.row;
import static com.velbevik.AppStart.sql;
import static com.velbevik.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.tahiti.R;
import com.velbevik.AppStart;
import com.velbevik.tools.AppSettings2;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.guide.GuideActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The guide home's tag link (an ancillary whose url is mtrip://tag/N) on the sample guide of the
 * content server stand-in: the tile shows once the traveller's trip tags POIs of the guide, and
 * opens the guide's list of the POIs with that tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class TagLinkTest {

    @Rule
    public final AppStart start = new AppStart();

    @Test
    public void tagLinkListsTheTaggedPois() throws Exception {
        start.serve(SAMPLE_GUIDE);
        // The first start downloads the guide, the second selects it.
        install();
        Intent home = install();
        // The traveller's trip tags two of the guide's sights with its travel tag 7.
        for (String poi : new String[] {"1001", "1003"}) {
            sql("INSERT INTO ZMODELTRAVELTAG (ZDESTINATIONID, ZMODELID, ZMODELIDSHARE, ZTAG, ZMODELTYPE) VALUES (?, ?, -1, 7, 'poi')",
                    String.valueOf(AppSettings2.getCategoryId(RuntimeEnvironment.getApplication())), poi);
        }
        AppStart.Reported.errors.clear();

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, home).setup().get();
        row(guide.findViewById(R.id.recyclerViewList), "Trip picks").performClick();
        GuideBrowserListActivity list = Robolectric.buildActivity(GuideBrowserListActivity.class, next(GuideBrowserListActivity.class)).setup().get();
        RecyclerView pois = layout(loaded(list.findViewById(R.id.recyclerViewList)));
        assertEquals(2, pois.getAdapter().getItemCount());
        String rows = texts(pois);
        assertTrue(rows, rows.contains("Black Sand Beach|") && rows.contains("Pearl Museum|") && rows.contains("Museums|"));
        assertFalse(rows, rows.contains("Lagoon Beach Park"));
        // Glide finds no picture in the offline pictures folder, as on the subject's own list.
        assertEquals(List.of(), AppStart.Reported.errors.stream().filter(e -> !(e instanceof GlideException)).collect(Collectors.toList()));
    }
}
