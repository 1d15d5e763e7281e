package com.velbevik.view.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.velbevik.dao.services.location.LocationService;
import com.velbevik.view.SplashStartTest;
import com.velbevik.view.account.LoginScreensTest;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialog;
import com.tahiti.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The web pages open and stay with their toolbar rows, as a link and the check-in notification
 * open them; the review dialog's validate button runs its checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SplashStartTest.PlayServicesProviderInstaller.class, LoginScreensTest.SwallowedExceptions.class},
        instrumentedPackages = "com.google.android.gms.security")
public class WebPagesTest {

    @Before
    public void bindLocationService() {
        LoginScreensTest.SwallowedExceptions.swallowed.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocationService.class),
                Robolectric.setupService(LocationService.class).onBind(intent));
    }

    private static void assertStays(Activity page) throws InterruptedException {
        LoginScreensTest.settle();
        assertFalse(page.isFinishing());
        assertNull("the page sent the user elsewhere", shadowOf(page).getNextStartedActivity());
        assertTrue(LoginScreensTest.SwallowedExceptions.thrownIn("com.velbevik.view.web").isEmpty());
    }

    @Test
    public void internalWebPageStays() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The extras ActivityNavigator.openInternalWebView puts.
        Intent intent = new Intent(app, InternalWebViewActivity.class)
                .putExtra("url_web_view_key", "http://127.0.0.1:1/page.html")
                .putExtra("title_key", "Page")
                .putExtra("is_load_web_view_key", true)
                .putExtra("ALL_EXT_B", true)
                .putExtra("SHOW_CP_T_C", false)
                .putExtra("HAS_SHARE_FEATURE", false)
                .putExtra("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false);
        assertStays(Robolectric.buildActivity(InternalWebViewActivity.class, intent).setup().get());
    }

    @Test
    public void checkInBookingPageStays() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The extras of the online check-in notification (CheckingFlightReceiver).
        Intent intent = new Intent(app, BookingActivity.class)
                .putExtra("fbMode", 1125)
                .putExtra("TRANSPORT_ID_KET", 7)
                .putExtra("NOTIFICATION_ID", 7)
                .putExtra("url_web_view_key", "http://127.0.0.1:1/checkin.html")
                .putExtra("title_key", "Check-in")
                .putExtra("is_load_web_view_key", true)
                .putExtra("BRODCAST_INFO_INTENT", "7###http://127.0.0.1:1/checkin.html");
        assertStays(Robolectric.buildActivity(BookingActivity.class, intent).setup().get());
    }

    @Test
    public void reviewValidateAsksForStars() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        GuideTripJournalMainActivity host = Robolectric.buildActivity(GuideTripJournalMainActivity.class, new Intent(app, GuideTripJournalMainActivity.class)).setup().get();
        RateReviewDialog.showForPoi(5, host.getSupportFragmentManager());
        LoginScreensTest.settle();
        DialogFragment review = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(RateReviewDialog.class.toString());
        ((EditText) review.getView().findViewById(R.id.reviewET)).setText("Lovely beach");
        review.getView().findViewById(R.id.validateBtn).performClick();
        LoginScreensTest.settle();
        // The validate button runs the review's checks: a review needs its stars first.
        assertEquals("null / " + app.getString(R.string.Please_rate_this_place_by_taping_on_the_stars), LoginScreensTest.message(host));
        assertTrue(review.isAdded());
    }
}
