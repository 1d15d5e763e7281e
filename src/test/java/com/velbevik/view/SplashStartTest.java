/*
 * Runs the launcher's start against a local content server that serves a sample guide from files.
 * It then checks what the download stored in the database and what the guide screens show from it.
 * Before each test the server starts on the sample guide, and a local broadcast receiver records
 * the download's status codes in order. Some tests first copy the sample guide to a temporary
 * folder and change one file, to see how the start handles a missing file, a missing index, a new
 * version or an extra city area. Each screen is built with Robolectric from the intent that the
 * previous screen started.
 */
package com.velbevik.view;

import static com.velbevik.AppStart.SAMPLE_GUIDE;
import static com.velbevik.AppStart.find;
import static com.velbevik.AppStart.install;
import static com.velbevik.AppStart.layout;
import static com.velbevik.AppStart.loaded;
import static com.velbevik.AppStart.next;
import static com.velbevik.AppStart.row;
import static com.velbevik.AppStart.rows;
import static com.velbevik.AppStart.settle;
import static com.velbevik.AppStart.texts;
import static com.velbevik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.ActivityNavigator;
import com.velbevik.AppStart;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.date.MapDataManager;
import com.velbevik.view.fragment.browse.GuideBrowserFragment;
import com.velbevik.view.fragment.dialog.DateRangePickerDialog;
import com.velbevik.view.fragment.poi2.BasePoiPagerFragment;
import com.velbevik.view.fragment.setting.MorePanelHelpFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.guide.adapter.GuideAdapter;
import com.velbevik.view.guide.model.GuideItem;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.web.BaseWebViewDialog;
import com.tahiti.R;

import contentserver.ContentServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the launcher as Android does, against the content server stand-in (stubs/contentserver)
 * that the setting local.server points the app's hosts at. AppStart plays the platform's part: a
 * device with Google Play services installs the security provider, a bound service hands back its
 * binder, and the service that the splash starts runs its start command. On the sample guide so
 * installed: the guide home's tiles and its top tours card, and More's help articles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class SplashStartTest {

    @Rule
    public final AppStart start = new AppStart();
    // Created fresh for each test. Tests that change the guide copy it here, so the shared sample
    // stays as it is.
    @Rule
    public TemporaryFolder emptyFolder = new TemporaryFolder();

    // Replaced by tests that serve a changed guide, so guideRequests reads the requests of
    // whichever server that test started.
    private ContentServer server;
    /** The download's status broadcasts (fbMode), in their order. */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void startContentServerAndListenToTheDownload() throws IOException {
        // Every test starts on the sample guide. A test that calls serve again afterwards works
        // against the new server from then on.
        server = start.serve(SAMPLE_GUIDE);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent status) {
                // -1 is recorded for a broadcast that carries no fbMode extra.
                statuses.add(status.getIntExtra("fbMode", -1));
            }
        }, new IntentFilter("ba1.com.tahiti"));
    }

    /** The requests for the guide's files; pictures that an earlier test's list still loads may come between. */
    private List<String> guideRequests() {
        // Keeps only the paths under the guide storage prefix, in the order the server received
        // them.
        return server.requests.stream().filter(r -> r.startsWith("/storage.example/")).collect(Collectors.toList());
    }

    @Test
    public void firstStartDownloadsTheGuideAndTheNextListsItsTiles() throws Exception {
        // The asset holds the one database file at version 140, the version AppDatabase opens, so
        // neither onCreate nor onUpgrade runs on it; the start copies it once and marks it done.
        try (ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("data/poi_db_main_140"))) {
            // The asset is a zip whose single entry is the database file. SQLite keeps the user
            // version at byte offset 60 of its header, so skipping 60 bytes and reading a
            // big-endian int gives 140.
            assertEquals("poi_db_main_140", zip.getNextEntry().getName());
            DataInputStream header = new DataInputStream(zip);
            header.skipBytes(60);
            assertEquals(140, header.readInt());
            assertNull(zip.getNextEntry());
        }
        // install runs the launcher's start. It also returns the home intent the start ends with,
        // which the second call below keeps.
        install();
        assertTrue(AppSettings.isDbDone(RuntimeEnvironment.getApplication()));
        // The start's clean-up runs to its end: no swallowed exception, its migration markers set.
        assertEquals(List.of(), AppStart.Reported.thrownIn(MapDataManager.class.getName()));
        assertFalse(AppSettings.needsMigration2(RuntimeEnvironment.getApplication()));
        // Opening the copied file read-only shows its version is still 140 after the start.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("poi_db_main_140").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(140, db.getVersion());
        }
        // The first start reads the guide's index, its main file and city 11's file for subject 1.
        assertTrue(server.requests.contains("/storage.example/export/v2/download_index/tahiti.json"));
        assertTrue(server.requests.contains("/storage.example/export/v2/tahiti/main.json"));
        assertTrue(server.requests.contains("/storage.example/export/v2/tahiti/cities/11/1.json"));
        // Seven active POIs in city 11 and five articles come from those files.
        assertEquals("7", rows("select count(*) from ZPOI where ZISACTIVE=1 and ZCITY=11"));
        assertEquals("5", rows("select count(*) from ZARTICLE"));
        assertTrue(GuideQueries.isGuideComplete(SuggestionDao.getInstance(RuntimeEnvironment.getApplication()), "tahiti", false, false, true));

        // A second start finds the guide up to date: of the guide's files only the index is read.
        server.requests.clear();
        Intent home = install();
        for (String request : server.requests) {
            // Requests outside the guide prefix, such as pictures, pass. A guide request passes
            // only if it is for the index.
            assertTrue(request, !request.startsWith("/storage.example/") || request.endsWith("/download_index/tahiti.json"));
        }
        // and keeps what the first one imported, each POI with its description.
        assertEquals("7", rows("select count(*) from ZDESCRIPTION join ZPOI on ZPOI.ZIDMTRIP=ZDESCRIPTION.ZPOI"));

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, home).setup().get();
        RecyclerView tiles = guide.findViewById(R.id.recyclerViewList);
        List<String> titles = new ArrayList<>();
        // Each tile's title is read from its item's lastUpdate field, the value these assertions
        // compare with the tile names.
        for (GuideItem item : ((GuideAdapter) loaded(tiles).getAdapter()).items) {
            titles.add(item.lastUpdate);
        }
        for (String title : new String[] {"Sightseeing", "Tours", "Deals", "Weather", "Currency converter",
                "Practical information", "History and culture", "Electricity", "Emergency numbers", "Getting around"}) {
            assertTrue(title + " not in " + titles, titles.contains(title));
        }
        // The converter tile names both currencies, the emergency tile each service.
        String shown = texts(layout(tiles));
        assertTrue(shown, shown.contains("XPF|1|USD|") && shown.contains("Police|17|Ambulance|15|Fire|18|"));

        // The first tile is the sightseeing subject: it lists that subject's POIs.
        layout(tiles).getChildAt(0).performClick();
        Intent browse = next(GuideBrowserListActivity.class);
        GuideBrowserListActivity list = Robolectric.buildActivity(GuideBrowserListActivity.class, browse).setup().get();
        RecyclerView pois = loaded(list.findViewById(R.id.recyclerViewList));
        assertEquals(3, pois.getAdapter().getItemCount());
        assertTrue(texts(layout(pois)).contains("Black Sand Beach"));
    }

    @Test
    public void topToursCardShowsTheToursAndOpensThem() throws Exception {
        install();
        // install runs twice. The first start downloads the guide, and the second, finding it up
        // to date, gives the home intent the home is built from.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, install()).setup().get();
        RecyclerView tiles = layout(loaded(guide.findViewById(R.id.recyclerViewList)));
        // The top tours card holds its own RecyclerView inside the home's list.
        RecyclerView tours = loaded(tiles.findViewById(R.id.moreListView));
        // The two tours, then "more", side by side, each as wide as the screen.
        assertEquals(3, tours.getAdapter().getItemCount());
        String shown = "";
        // The cards are as wide as the screen, so only one is laid out at a time. Scrolling to
        // each position and collecting its texts gathers all three, and the last ends with
        // "More|".
        for (int i = 0; i < 3; i++) {
            tours.scrollToPosition(i);
            shown += texts(layout(tours));
        }
        assertTrue(shown, shown.contains("Lagoon Boat Tour|") && shown.contains("Island Drive Tour|") && shown.endsWith("|More|"));

        tours.scrollToPosition(1);
        layout(tours).getChildAt(0).performClick();
        waitFor(() -> find(guide.getSupportFragmentManager(), BasePoiPagerFragment.class) != null);
        BasePoiPagerFragment pager = find(guide.getSupportFragmentManager(), BasePoiPagerFragment.class);
        assertNotNull("the tour opened nothing", pager);
        ViewPager pages = pager.getView().findViewById(R.id.pager);
        // The pager's adapter, the current page's fragment and that fragment's view come up in
        // steps, so all three are waited for before the title is read.
        waitFor(() -> pages.getAdapter() != null && pager.poiAt(pages.getCurrentItem()) != null
                && ((Fragment) pager.poiAt(pages.getCurrentItem())).getView() != null);
        Fragment page = (Fragment) pager.poiAt(pages.getCurrentItem());
        // The tapped card's tour; the page fills its title when its POI has loaded.
        TextView title = page.getView().findViewById(R.id.titlePoiTV);
        waitFor(() -> title.getText().length() > 0);
        assertEquals("Lagoon Boat Tour", title.getText().toString());

        tours.scrollToPosition(2);
        // The last card, More, opens the full tours list, which should show both tours.
        row(tours, "More").performClick();
        GuideBrowserListActivity list = Robolectric.buildActivity(GuideBrowserListActivity.class, next(GuideBrowserListActivity.class)).setup().get();
        shown = texts(layout(loaded(list.findViewById(R.id.recyclerViewList))));
        assertTrue(shown, shown.contains("Lagoon Boat Tour|") && shown.contains("Island Drive Tour|"));
    }

    @Test
    public void helpListsTheArticlesAndOpensOne() throws Exception {
        install();
        // As in the other tests, the second start gives the home intent. Each later screen is
        // built from the intent the previous click recorded.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, install()).setup().get();
        guide.findViewById(R.id.moreRL).performClick();
        MorePanelListActivity panel = Robolectric.buildActivity(MorePanelListActivity.class, next(MorePanelListActivity.class)).setup().get();
        row(panel.getSupportFragmentManager().findFragmentByTag("MorePanelFragment").getView(), panel.getString(R.string.Help)).performClick();
        HelpListActivity help = Robolectric.buildActivity(HelpListActivity.class, next(HelpListActivity.class)).setup().get();
        MorePanelHelpFragment list = find(help.getSupportFragmentManager(), MorePanelHelpFragment.class);
        assertNotNull("Help shows no list", list);
        View articles = list.getView();
        assertEquals("Using the guide offline|Updating the guide|", texts(layout(loaded(find(articles, RecyclerView.class)))));

        row(articles, "Updating the guide").performClick();
        waitFor(() -> find(help.getSupportFragmentManager(), BaseWebViewDialog.class) != null);
        BaseWebViewDialog article = find(help.getSupportFragmentManager(), BaseWebViewDialog.class);
        assertNotNull("the article opened nothing", article);
        // The article's title and body reach the dialog as its arguments, under title_key and
        // data_web_view_key.
        assertEquals("Updating the guide", article.getArguments().getString("title_key"));
        assertTrue(article.getArguments().getString("data_web_view_key").contains("the latest places"));
    }

    @Test
    public void updateFetchesAFileMissingBeforeAgain() throws Exception {
        // The English side of the sightseeing POIs (their descriptions) is missing on the server.
        Path guide = emptyFolder.newFolder("guide").toPath();
        // Files.walk lists a directory before its contents, so each folder is created before the
        // files in it are copied. The walk's first entry is the root itself, which resolves to the
        // existing folder; REPLACE_EXISTING lets that copy replace the empty folder.
        try (Stream<Path> files = Files.walk(SAMPLE_GUIDE.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, guide.resolve(SAMPLE_GUIDE.toPath().relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String missing = "/storage.example/export/v2/tahiti/cities/11/1_en.json";
        // substring(1) drops the leading slash, so the request path resolves inside the copied
        // folder.
        Path text = guide.resolve(missing.substring(1));
        // The bytes are kept so the file can be put back later in the test.
        byte[] content = Files.readAllBytes(text);
        Files.delete(text);
        server = start.serve(guide.toFile());
        install();
        // The start asked for the file even though the server no longer had it.
        assertTrue(server.requests.contains(missing));
        String stamped = "select count(*) from ZDATADOWNLOAD where ZFILE='cities' and ZLANGUAGE='en' and ZSUBJECT=1";
        // No download stamp exists for the English cities file of subject 1. Only four of the
        // seven POIs have a description, so the missing file held the other three.
        assertEquals("0", rows(stamped));
        String described = "select count(*) from ZDESCRIPTION join ZPOI on ZPOI.ZIDMTRIP=ZDESCRIPTION.ZPOI";
        assertEquals("4", rows(described));

        // The file is back and the guide has a new version: the update fetches that file again.
        Files.write(text, content);
        Path index = guide.resolve("storage.example/export/v2/download_index/tahiti.json");
        // A later timestamp in the index marks a new guide version. The replacement is plain text,
        // so it needs the exact spacing used in the file.
        Files.writeString(index, Files.readString(index).replaceFirst("\"timestamp\": 1735689600", "\"timestamp\": 1735776000"));
        server.requests.clear();
        install();
        // The update reads the index and then only the file that failed before. Files that were
        // stored earlier are not fetched again.
        assertEquals(List.of("/storage.example/export/v2/download_index/tahiti.json", missing), guideRequests());
        assertEquals("1", rows(stamped));
        assertEquals("7", rows(described));
    }

    @Test
    public void missingIndexEndsInCantDownload() throws IOException, InterruptedException {
        // The empty folder has no index, so the download stops after asking for it.
        server = start.serve(emptyFolder.getRoot());
        install();
        assertEquals(List.of("/storage.example/export/v2/download_index/tahiti.json"), guideRequests());
        // Only the last status is checked; other broadcasts of the attempt may come before it.
        assertEquals(Integer.valueOf(121), statuses.get(statuses.size() - 1));
        assertFalse(GuideQueries.isGuideComplete(SuggestionDao.getInstance(RuntimeEnvironment.getApplication()), "tahiti", false, false, true));
    }

    @Test
    public void aCityAreasBoxIsStoredAsTheAreas() throws Exception {
        // The sample guide, its city Tahiti holding an area whose box names the city too.
        Path guide = emptyFolder.newFolder("guide").toPath();
        try (Stream<Path> files = Files.walk(SAMPLE_GUIDE.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, guide.resolve(SAMPLE_GUIDE.toPath().relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path main = guide.resolve("storage.example/export/v2/tahiti/main.json");
        org.json.JSONObject content = new org.json.JSONObject(Files.readString(main));
        // The second entry of the City array gets one CityArea, id 12. Its bounding box, id 3,
        // carries city 11, the same city key the city's own box uses, with latitudes from -17.56
        // to -17.52.
        content.getJSONArray("City").getJSONObject(1).put("CityArea", new org.json.JSONArray("[{\"id\": 12, \"name\": \"Papeete\","
                + " \"BoundingBox\": {\"id\": 3, \"city\": 11, \"lat_min\": \"-17.56\", \"lat_max\": \"-17.52\"}}]"));
        Files.writeString(main, content.toString());
        start.serve(guide.toFile());
        install();
        // The city keeps its own box, and the area's box is the area's.
        assertEquals("city 11\ncity_area 12", rows("select ZMODELTYPE, ZMODELID from ZBOUNDINGBOX where ZIDMTRIP in (2, 3) order by ZIDMTRIP"));
    }

    @Test
    public void aDayPickedForAPlainSubjectRangesToTheMonthsLastDay() throws Exception {
        install();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, install()).setup().get();
        layout(loaded(guide.findViewById(R.id.recyclerViewList))).getChildAt(0).performClick();
        GuideBrowserListActivity list = Robolectric.buildActivity(GuideBrowserListActivity.class, next(GuideBrowserListActivity.class)).setup().get();
        loaded(list.findViewById(R.id.recyclerViewList));
        GuideBrowserFragment sightseeing = find(list.getSupportFragmentManager(), GuideBrowserFragment.class);
        // The schedule picker on the sightseeing list, a general subject; the user taps 10 April.
        ActivityNavigator.showScheduleFragment(true, System.currentTimeMillis(), sightseeing.getChildFragmentManager());
        settle(1);
        // April of next year, so the picked date is always ahead of the current date.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        find(sightseeing.getChildFragmentManager(), DateRangePickerDialog.class).onDateSet(null, year, Calendar.APRIL, 10);
        Calendar end = Calendar.getInstance();
        end.setTime(sightseeing.getEndDate());
        // April has 30 days, so the range ends on the 30th, at hour 23 of that day.
        assertEquals(30, end.get(Calendar.DAY_OF_MONTH));
        assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
    }
}
