package com.velbevik.view.web;

import static com.velbevik.AppStart.message;
import static com.velbevik.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.velbevik.AppStart;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialog;
import com.tahiti.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The review dialog's validate button runs its checks. (The web page screens are tried in
 * VoyageScreensTest: the check-in page that the check-in notification opens, from a stored flight.)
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
}
