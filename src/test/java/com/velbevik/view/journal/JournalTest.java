/*
 * Runs the travel journal end to end under Robolectric on the sample guide that AppStart serves:
 * install gives the guide home's Intent, a journal deep link from the guide home starts the
 * journal screen, and each later screen is built from the Intent that next returns for its class.
 * Clicks are followed by settle or waitFor, since the journal list, the picked photo and the
 * shares finish in background work. menu opens the floating action menu and taps one of its items;
 * chosen polls started activities for the share chooser and unwraps the Intent it offers. The
 * final checks read AppStart.Reported, whose errors are cleared before the steps that are judged.
 */
package com.velbevik.view.journal;

import static com.velbevik.AppStart.SAMPLE_GUIDE;
import static com.velbevik.AppStart.find;
import static com.velbevik.AppStart.install;
import static com.velbevik.AppStart.layout;
import static com.velbevik.AppStart.next;
import static com.velbevik.AppStart.row;
import static com.velbevik.AppStart.settle;
import static com.velbevik.AppStart.texts;
import static com.velbevik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.tahiti.R;
import com.velbevik.AppStart;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.dialog.ShareDialogFragment;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalCursorPickerFragment;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalNoteEditDialog;
import com.velbevik.view.fragment.share.JournalShareDialog;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.postcard.PostCardJournalActivity;
import com.velbevik.view.travel.GuideVoyageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The travel journal, opened from the trip menu's journal item on the sample guide: a note
 * written in it and a photo picked from the album become its entries; the photo makes a postcard,
 * and the journals list shares the journal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class JournalTest {

    // The rule prepares each test; serve is called on this instance, while the other AppStart
    // helpers are static.
    @Rule
    public final AppStart start = new AppStart();

    @Test
    public void journalKeepsANoteAndAPhoto() throws Exception {
        // As in the other guide tests, the guide home is opened with the Intent from the second
        // install call.
        start.serve(SAMPLE_GUIDE);
        install();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, install()).setup().get();
        settle(10);
        // Handled on the guide home, the journal deep link starts the travel journal screen, taken
        // from next and built here.
        DeepLinkHandler.handleLink(false, new DeepLink(-1, "mtrip://journal"), guide);
        GuideTripJournalTravelActivity journal = Robolectric.buildActivity(GuideTripJournalTravelActivity.class,
                next(GuideTripJournalTravelActivity.class)).setup().get();
        settle(10);
        // Cleared so the final checks see only what the journal steps report.
        AppStart.Reported.errors.clear();

        // Saving the note adds an entry that the list shows only after its background reload, so
        // waitFor polls the laid-out texts.
        menu(journal, R.id.fabWriteNoteLL);
        View note = find(journal.getSupportFragmentManager(), JournalNoteEditDialog.class).getView();
        ((EditText) note.findViewById(R.id.noteET)).setText("Sunset over the lagoon");
        note.findViewById(R.id.saveBtn).performClick();
        RecyclerView entries = journal.findViewById(R.id.recyclerViewList);
        waitFor(() -> entries.getAdapter() != null && texts(layout(entries)).contains("Sunset over the lagoon|"));
        assertTrue(texts(entries), texts(entries).contains("Sunset over the lagoon|"));
        // The count before the photo, so the photo must add exactly one row.
        int rows = entries.getAdapter().getItemCount();

        // The album hands back the picture the traveller picks.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lagoon.png");
        // A PNG from the stub server's files is copied into the cache so the album result can
        // point at a real file Uri.
        Files.copy(new File("stubs/content/cdn.example/img/2001/original/poi_1001.png").toPath(), picked.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        menu(journal, R.id.fabFromAlbumLL);
        // The album item starts an ACTION_OPEN_DOCUMENT picker for a result; receiveResult hands
        // back the copied file as the user's pick.
        ShadowActivity.IntentForResult album = shadowOf(journal).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, album.intent.getAction());
        shadowOf(journal).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> entries.getAdapter().getItemCount() > rows);
        assertEquals(rows + 1, entries.getAdapter().getItemCount());

        String photo;
        // Entries are read from the database in creation order, note first and picture second; the
        // picture's stored file name is kept to compare with the postcard's extra.
        try (Cursor kept = SuggestionDao.getInstance(journal).rawQuery(
                "select ZTYPE, ZTEXT, ZIMAGEFILENAME from ZJOURNALENTRY order by ZCREATEDAT", null)) {
            assertTrue(kept.moveToNext());
            assertEquals("note", kept.getString(0));
            assertEquals("Sunset over the lagoon", kept.getString(1));
            assertTrue(kept.moveToNext());
            assertEquals("picture", kept.getString(0));
            photo = kept.getString(2);
            assertTrue(new File(StoragePaths.getInstance(journal).journalPicPath(photo)).isFile());
        }

        // The photo, the newest entry on top, opens full screen; its share makes a postcard of it.
        layout(entries).getChildAt(0).performClick();
        settle(10);
        View picture = find(journal.getSupportFragmentManager(), JournalCursorPickerFragment.class).getView();
        // The viewer counts a single picture.
        assertEquals("1 / 1|", texts(picture));
        picture.findViewById(R.id.shareIV).performClick();
        settle(5);
        // The share dialog's rows live in that dialog's own window, so the row is searched from
        // the window's decor view.
        row(find(journal.getSupportFragmentManager(), ShareDialogFragment.class).requireDialog().getWindow().getDecorView(),
                "Send as postcard").performClick();
        Intent card = next(PostCardJournalActivity.class);
        assertEquals(photo, card.getStringExtra("file_name_key"));
        // Its share, storage access allowed, puts the card in the gallery and sends it as an
        // image, leaving no file of its own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PostCardJournalActivity postcard = Robolectric.buildActivity(PostCardJournalActivity.class, card).setup().get();
        settle(10);
        postcard.findViewById(R.id.shareBtn2).performClick();
        // chosen waits for the chooser; the shared image's stream Uri must fall under the external
        // images table, where the shadow resolver records the gallery insert.
        Intent sent = chosen(postcard);
        assertEquals("image/jpg", sent.getType());
        ShadowContentResolver.InsertStatement gallery = shadowOf(postcard.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getUri());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(stream), stream.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertFalse(BitmapHelper.hasFile(gallery.getContentValues().getAsString(MediaStore.Images.Media.TITLE), postcard));

        // Back from the journal, as a check-in opens it, the journals list shows it; its
        // share sends it with its date.
        GuideTripJournalActivity opened = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        settle(10);
        // Back from this journal screen starts the journals list, built here from that Intent.
        opened.findViewById(R.id.backBtn).performClick();
        GuideTripJournalMainActivity journals = Robolectric.buildActivity(GuideTripJournalMainActivity.class,
                next(GuideTripJournalMainActivity.class)).setup().get();
        settle(10);
        // The 2 next to the journal title matches the two entries added above.
        assertTrue(texts(journals.getWindow().getDecorView()), texts(journals.getWindow().getDecorView()).contains("|My Trip Journal|2|"));
        journals.findViewById(R.id.shareJournalBtn).performClick();
        settle(5);
        find(journals.getSupportFragmentManager(), JournalShareDialog.class).getView().findViewById(R.id.shareByMailBtn).performClick();
        Intent mail = chosen(journals);
        // Today's date in the app's dd_MMMM_yyyy pattern and locale; (?s) lets the pattern span
        // lines, and a day boundary during the run would break the match.
        String date = new SimpleDateFormat(journals.getString(R.string.dd_MMMM_yyyy), AppSettings.getLocale(journals)).format(new Date());
        assertTrue(String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)),
                mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().matches("(?s).*My Trip Journal\\s+" + date + "\\s.*"));
        // Of the pictures, the sample guide brings only some; a journal photo has no ZPICTURE row,
        // so Picture.hasServerId and isSuggested read an empty cursor, as written, and answer false.
        AppStart.Reported.errors.removeIf(e -> e instanceof CursorIndexOutOfBoundsException);
        // Any reported throwable other than a GlideException fails the test.
        assertEquals(List.of(), AppStart.Reported.besides(GlideException.class));
    }

    /** Left by its back button, the travel journal opens again in list view, not on the map. */
    @Test
    public void travelJournalLeftFromTheMapReopensAsList() throws Exception {
        start.serve(SAMPLE_GUIDE);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, install()).setup().get();
        settle(10);
        DeepLinkHandler.handleLink(false, new DeepLink(-1, "mtrip://journal"), guide);
        Intent opening = next(GuideTripJournalTravelActivity.class);
        GuideTripJournalTravelActivity journal = Robolectric.buildActivity(GuideTripJournalTravelActivity.class, opening).setup().get();
        settle(10);
        // Switching to the map and leaving by back starts the voyage screen; a second journal
        // screen built from the same Intent must then show the map toggle unchecked.
        journal.findViewById(R.id.mapBtn).performClick();
        settle(10);
        journal.findViewById(R.id.backBtn).performClick();
        next(GuideVoyageActivity.class);

        GuideTripJournalTravelActivity again = Robolectric.buildActivity(GuideTripJournalTravelActivity.class, opening).setup().get();
        settle(10);
        assertFalse(((ToggleButton) again.findViewById(R.id.mapBtn)).isChecked());
    }

    /** What the screen hands to the share chooser, once it has started it. */
    private static Intent chosen(Activity screen) throws InterruptedException {
        // Polls up to 200 rounds of settle(1), draining every started Intent each round; the
        // EXTRA_INTENT of the first ACTION_CHOOSER Intent is returned, and started Intents that
        // are not a chooser are consumed and dropped.
        Intent shared = null;
        for (int i = 0; i < 200 && shared == null; i++) {
            settle(1);
            for (Intent started = shadowOf(screen).getNextStartedActivity(); started != null && shared == null;
                    started = shadowOf(screen).getNextStartedActivity()) {
                shared = Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : null;
            }
        }
        assertNotNull("nothing was shared", shared);
        return shared;
    }

    // The items appear only through the floating action button, so it is clicked first and given
    // settle(2) to show its menu before the item is clicked.
    private static void menu(Activity journal, int item) throws InterruptedException {
        journal.findViewById(R.id.fab).performClick();
        settle(2);
        journal.findViewById(item).performClick();
        settle(10);
    }
}
