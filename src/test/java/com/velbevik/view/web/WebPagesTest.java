package com.velbevik.view.web;

import static com.velbevik.AppStart.message;
import static com.velbevik.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.velbevik.AppStart;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.settings.GeneralInfoActivity;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialog;
import com.tahiti.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The review dialog's validate button runs its checks. (The web page screens are tried in
 * VoyageScreensTest: the check-in page that the check-in notification opens, from a stored flight.)
 * The general info screen turns while it loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class WebPagesTest {

    @Rule
    public final AppStart start = new AppStart();

    @Test
    public void reviewValidateAsksForStars() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        GuideTripJournalMainActivity host = Robolectric.buildActivity(GuideTripJournalMainActivity.class, new Intent(app, GuideTripJournalMainActivity.class)).setup().get();
        RateReviewDialog.showForPoi(5, host.getSupportFragmentManager());
        settle(20);
        DialogFragment review = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(RateReviewDialog.class.toString());
        ((EditText) review.getView().findViewById(R.id.reviewET)).setText("Lovely beach");
        review.getView().findViewById(R.id.validateBtn).performClick();
        settle(20);
        // The validate button runs the review's checks: a review needs its stars first.
        assertEquals("null / " + app.getString(R.string.Please_rate_this_place_by_taping_on_the_stars), message(host));
        assertTrue(review.isAdded());
    }

    /** The general info screen (the more panel opens it so) turned while it loads: the new screen lists, the gone one fails on nothing. */
    @Test
    public void generalInfoTurnedWhileLoading() throws InterruptedException {
        AppStart.launch();
        AppStart.Reported.errors.clear();
        Application app = RuntimeEnvironment.getApplication();
        // A slow load: the app's background executor is busy until the screen has turned.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncRunner.runInBackground(new BackgroundTask<Object>() {
            @Override
            protected Object compute() throws Exception {
                return busy.await(1, TimeUnit.MINUTES);
            }
        });
        Intent info = new Intent(app, GeneralInfoActivity.class).putExtra("title_key", "").putExtra("facebook-session", "1").putExtra("MODE_KEY", false);
        ActivityController<GeneralInfoActivity> screen = Robolectric.buildActivity(GeneralInfoActivity.class, info).setup();
        screen.recreate();
        busy.countDown();
        settle(20);
        assertNotNull(((ListView) screen.get().findViewById(R.id.moreListView)).getAdapter());
        assertEquals(new ArrayList<Throwable>(), AppStart.Reported.errors);
    }
}
