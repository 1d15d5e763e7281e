/*
 * Drives the account screens under Robolectric as a user reaches them: each test builds its
 * activity from an Intent, clicks views, then calls settle so posted and background work runs
 * before the shown texts, dialog messages and reported throwables are checked. Screens that
 * another screen starts are taken from the shadow's next started Intent and built by hand.
 * findText and tapMoreRow find rows by their visible text, fill types into the custom edit fields,
 * and assertStoppedOnKey checks the account request's single reported throwable. background queues
 * test steps on the app's own background executor, so a test can hold that executor busy.
 */
package com.velbevik.view.account;

import static com.velbevik.AppStart.layout;
import static com.velbevik.AppStart.loaded;
import static com.velbevik.AppStart.message;
import static com.velbevik.AppStart.settle;
import static com.velbevik.AppStart.texts;
import static com.velbevik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.AppStart;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.auth.LoginSelectionDialog;
import com.velbevik.view.fragment.auth.RegisterDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.login.LoginGuideDialog;
import com.velbevik.view.fragment.login.RegisterGuideFragment;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;
import com.velbevik.view.fragment.setting.SettingsListDialog;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.tahiti.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The login, account and settings screens as a user reaches them: the More panel, the travel
 * menu and the journal. The logins stop on the empty encrypted key of the account requests, so a
 * filled form ends in the app's own failure message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlayServices.class, AppStart.Reported.class},
        instrumentedPackages = {"com.google.android.gms.security", "com.velbevik.tools.ExceptionReporter"})
public class LoginScreensTest {

    // JUnit needs a rule field to be public; AppStart.Reported.errors is reached through the
    // class, so it is static, and the tests clear it before the step they judge.
    @Rule
    public final AppStart start = new AppStart();

    // Returns v itself or the first match found depth-first through ViewGroup children in index
    // order, or null when no TextView's text equals text exactly; contentEquals lets a styled
    // CharSequence match a plain String.
    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the More panel and taps the row that reads rowText. */
    static MorePanelListActivity tapMoreRow(int rowText) throws InterruptedException {
        // rowText is a string resource id, resolved through the application so the row is matched
        // by its text in the current language.
        Application app = RuntimeEnvironment.getApplication();
        MorePanelListActivity panel = Robolectric.buildActivity(MorePanelListActivity.class, new Intent(app, MorePanelListActivity.class)).setup().get();
        // The More panel fragment's root view is the RecyclerView itself, so it is cast directly
        // and passed through AppStart's loaded and layout before the search, since findText only
        // sees child views that exist.
        RecyclerView list = layout(loaded((RecyclerView) panel.getSupportFragmentManager().findFragmentByTag("MorePanelFragment").getView()));
        View row = findText(list, app.getString(rowText));
        // On failure the message lists every text in the list; the click that follows goes to the
        // match's parent, the row view, not to the label.
        assertNotNull("the More panel has no row " + app.getString(rowText) + ": " + texts(list), row);
        ((View) row.getParent()).performClick();
        // Lets the row's click and what it posts run before the caller looks at started activities
        // or fragments.
        settle(20);
        return panel;
    }

    // A field id missing from the activity's layout makes findViewById return null, and the cast
    // call then throws NullPointerException.
    static void fill(FragmentActivity activity, int field, String text) {
        ((EditTextMtrip) activity.findViewById(field)).setText(text);
    }

    /** The account request went as far as the empty key allows: its encryption key. */
    static void assertStoppedOnKey() {
        // Exactly one throwable may be reported under the account API name, so a second request
        // made since the errors were last cleared would also fail this check.
        List<Throwable> key = AppStart.Reported.thrownIn("com.velbevik.api.UserAccountApi");
        assertEquals(1, key.size());
        assertEquals("Empty key", key.get(0).getMessage());
    }

    @Test
    public void moreLoginShowsFormMessagesAndFailure() throws InterruptedException {
        MorePanelListActivity panel = tapMoreRow(R.string.Log_in);
        // Under Robolectric, tapping Log in only records the started Intent; it is read here and
        // the login screen is built from it.
        Intent next = shadowOf(panel).getNextStartedActivity();
        assertEquals(TravelLoginActivity.class.getName(), next.getComponent().getClassName());
        TravelLoginActivity login = Robolectric.buildActivity(TravelLoginActivity.class, next).setup().get();
        View form = login.findViewById(R.id.fragment_container);
        // The expected string lists the form's texts in order, each followed by |, as
        // AppStart.texts returns them.
        assertEquals("Sign In|Email|Password|Log in|", texts(form));

        // The empty form is submitted first: the validation dialog, read by message as title /
        // body, has a null title.
        login.findViewById(R.id.loginMtripBtn).performClick();
        settle(20);
        assertEquals("null / You must provide a valid email address or username", message(login));

        // With a well-formed address and a password, validation passes, the request goes out, and
        // the generic failure dialog follows.
        fill(login, R.id.emailET, "anna@example.org");
        fill(login, R.id.passwordET, "secret12");
        login.findViewById(R.id.loginMtripBtn).performClick();
        settle(20);
        assertEquals("Authentication failed / Please retry", message(login));
        assertStoppedOnKey();
        // Nothing else went wrong in the login screen: the key is the one failure there.
        assertEquals(1, AppStart.Reported.thrownIn("com.velbevik.view.account").size());
    }

    @Test
    public void travelMenuImportsTripWithBookingForm() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        GuideLoadVoyageActivity travel = Robolectric.buildActivity(GuideLoadVoyageActivity.class, new Intent(app, GuideLoadVoyageActivity.class)).setup().get();
        // The import_trip deep link starts the login screen in its booking form, which asks for
        // names and a booking reference instead of email and password.
        DeepLinkHandler.handleLink(false, new DeepLink(1, "mtrip://import_trip"), travel);
        TravelLoginActivity login = Robolectric.buildActivity(TravelLoginActivity.class, shadowOf(travel).getNextStartedActivity()).setup().get();
        settle(20);
        assertEquals("Sign In|First name|Last name|Booking reference|Import a trip|", texts(login.findViewById(R.id.fragment_container)));

        // Submitting the empty booking form gives the fill-every-field message.
        login.findViewById(R.id.loginBookingBtn).performClick();
        settle(20);
        assertEquals("null / Please fill every fields", message(login));

        // Cleared so that assertStoppedOnKey counts only what the filled submission below reports.
        AppStart.Reported.errors.clear();
        fill(login, R.id.firstNameET, "Anna");
        fill(login, R.id.lastNameET, "Berg");
        fill(login, R.id.booking_ref_bookindIdET, "ABC123");
        login.findViewById(R.id.loginBookingBtn).performClick();
        settle(20);
        assertEquals("Authentication failed / Please retry", message(login));
        assertStoppedOnKey();
    }

    @Test
    public void journalSyncOpensLoginChoicesSignInAndSignUp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        GuideTripJournalMainActivity journal = Robolectric.buildActivity(GuideTripJournalMainActivity.class, new Intent(app, GuideTripJournalMainActivity.class)).setup().get();
        settle(20);
        // For a guest, the journal's sync button opens the login choices dialog, tagged with the
        // class's toString.
        journal.findViewById(R.id.syncBtn).performClick();
        settle(20);
        DialogFragment choices = (DialogFragment) journal.getSupportFragmentManager().findFragmentByTag(LoginSelectionDialog.class.toString());
        assertEquals("Cancel|Sign In|Sign Up|", texts(choices.getView()));

        // Sign in (mode 51): forgot password asks the reset for the e-mail the form shows.
        choices.getView().findViewById(R.id.signInBtn).performClick();
        settle(20);
        // The sign-in form sits two fragment levels down: it is the child, tagged with
        // RegisterDialog's class string, of the choices dialog's first child fragment.
        Fragment selection = choices.getChildFragmentManager().getFragments().get(0);
        View signIn = selection.getChildFragmentManager().findFragmentByTag(RegisterDialog.class.toString()).getView();
        assertEquals("Cancel|Sign In|Email|Password|Forgot password|Log in|", texts(signIn));
        AppStart.Reported.errors.clear();
        ((EditTextMtrip) signIn.findViewById(R.id.yourEmailET)).setText("anna@example.org");
        // Forgot password fails with the connection message rather than the authentication one,
        // yet it reports the same single encryption-key throwable.
        signIn.findViewById(R.id.forgotPwdBtn).performClick();
        settle(20);
        assertEquals("null / The server connection was unsuccessful. Please verify your network connection and try again."
                + " If this issue continues please contact us at feedback@travelguide.example.", message(journal));
        assertStoppedOnKey();

        // Sign up is looked up under the same tag in the same selection fragment, and that lookup
        // now yields the registration form.
        choices.getView().findViewById(R.id.signUpBtn).performClick();
        settle(20);
        View register = selection.getChildFragmentManager().findFragmentByTag(RegisterDialog.class.toString()).getView();
        assertEquals("Cancel|Sign Up|Username|Last name|Email|Password|Confirm password|Join|", texts(register));
        // No settle is needed: the inline username error is already in the view hierarchy right
        // after the click.
        register.findViewById(R.id.joinMtripBtn).performClick();
        assertTrue(texts(register).contains("Username|Please enter a valid username of at least 1 characters|"));

        AppStart.Reported.errors.clear();
        ((EditTextMtrip) register.findViewById(R.id.nameET)).setText("anna");
        ((EditTextMtrip) register.findViewById(R.id.yourEmailET)).setText("anna@example.org");
        ((EditTextMtrip) register.findViewById(R.id.couponET)).setText("secret12");
        ((EditTextMtrip) register.findViewById(R.id.confirmPasswordET)).setText("secret12");
        // With the fields filled, the join request goes out, and its failure is shown on the
        // journal screen that hosts the dialog.
        register.findViewById(R.id.joinMtripBtn).performClick();
        settle(20);
        assertEquals("Authentication failed / Please retry", message(journal));
        assertStoppedOnKey();
    }

    @Test
    public void loginModeFormAsksEmailFirst() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // With these extras the screen shows an email-only first step with a Next button; pressed
        // on an empty field, it gives the same email validation message.
        Intent intent = new Intent(app, TravelLoginActivity.class).putExtra("MODE_KEY", 44).putExtra("login_mode", "okta");
        TravelLoginActivity login = Robolectric.buildActivity(TravelLoginActivity.class, intent).setup().get();
        assertEquals("Sign In|Email|Next|", texts(login.findViewById(R.id.fragment_container)));
        login.findViewById(R.id.loginOktaBtn).performClick();
        settle(20);
        assertEquals("null / You must provide a valid email address or username", message(login));
    }

    /** The sign-up form closed while the app is busy, before its blurred background is made: nothing fails. */
    @Test
    public void signUpFormClosedBeforeItsBackgroundIsMade() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        MorePanelListActivity panel = Robolectric.buildActivity(MorePanelListActivity.class, new Intent(app, MorePanelListActivity.class)).setup().get();
        LoginGuideDialog login = new LoginGuideDialog();
        login.show(panel.getSupportFragmentManager(), "login");
        settle(20);
        // The app's background steps are busy while the user opens the sign-up form and closes it.
        CountDownLatch busy = new CountDownLatch(1);
        // This first queued step blocks the background executor on the latch for up to a minute,
        // so the sign-up form's background work cannot run until countDown.
        background(() -> busy.await(1, TimeUnit.MINUTES));
        login.getView().findViewById(R.id.registerBtn).performClick();
        // Idling the main looper runs the click's posted work and shows the sign-up dialog, which
        // is then cancelled while its background step is still held back.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) panel.getSupportFragmentManager().findFragmentByTag(RegisterGuideFragment.class.getName())).requireDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared after the close, so only what the released work reports is judged.
        AppStart.Reported.errors.clear();
        busy.countDown();
        // done marks that the executor has reached a step queued after the release; waitFor polls
        // for it, and settle(1) runs what that work posts to the main thread.
        CountDownLatch done = new CountDownLatch(1);
        background(() -> {
            done.countDown();
            return null;
        });
        waitFor(() -> done.getCount() == 0);
        settle(1);
        // An empty list means the deferred work reported nothing under RegisterGuideFragment's
        // name after its dialog was gone.
        assertEquals(List.of(), AppStart.Reported.thrownIn(RegisterGuideFragment.class.getName()));
    }

    /** A step on the app's background executor. */
    private static void background(Callable<?> step) {
        // Wraps the Callable in a BackgroundTask whose compute returns the call's result, so the
        // step runs on the executor that AsyncRunner uses for the app's own tasks; an exception
        // from call propagates out of compute.
        AsyncRunner.runInBackground(new BackgroundTask<Object>() {
            @Override
            protected Object compute() throws Exception {
                return step.call();
            }
        });
    }

    // Only the start, one middle row and the end of the settings texts are fixed, so rows between
    // them can change without breaking the test.
    @Test
    public void moreSettingsShowTitles() throws InterruptedException {
        MorePanelListActivity panel = tapMoreRow(R.string.Settings);
        Fragment more = panel.getSupportFragmentManager().findFragmentByTag("MorePanelFragment");
        // The settings dialog is a child of the More panel fragment, tagged with
        // SettingsDialogFragment's class string.
        View settings = more.getChildFragmentManager().findFragmentByTag(SettingsDialogFragment.class.toString()).getView();
        String shown = texts(settings);
        assertTrue(shown, shown.startsWith("Done|Settings|Home Currency|"));
        assertTrue(shown, shown.contains("|Language|"));
        assertTrue(shown, shown.endsWith("|Distance|Kilometers|Miles|"));
    }

    @Test
    public void travelCheckAsksLoginThenSettingsLogOut() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        GuideLoadVoyageActivity travel = Robolectric.buildActivity(GuideLoadVoyageActivity.class, new Intent(app, GuideLoadVoyageActivity.class)).setup().get();
        settle(20);
        // A guest is asked to log in before the travel screen opens.
        com.velbevik.ActivityNavigator.openTravelCheck(travel);
        settle(20);
        assertNotNull(travel.getSupportFragmentManager().findFragmentByTag(LoginSelectionDialog.class.toString()));
        // Setting a position and a passport number in the stored traveller info, then saving it,
        // lets the pending travel check go on: after settle it starts GuideLoadVoyageActivity.
        AppSettings settings = AppSettings.getInstance(app);
        TravelerInfo traveller = settings.getUserInfo(app);
        traveller.position = 12;
        traveller.setPassportNumber("anna@example.org", app);
        settings.saveUserInfo(traveller, app);
        settle(20);
        assertEquals(GuideLoadVoyageActivity.class.getName(), shadowOf(travel).getNextStartedActivity().getComponent().getClassName());

        // The settings deep link opens the settings list, whose first rows show the logged-in
        // account and Log out.
        DeepLinkHandler.handleLink(false, new DeepLink(1, "mtrip://settings"), travel);
        settle(20);
        Fragment list = travel.getSupportFragmentManager().findFragmentByTag(SettingsListDialog.class.toString());
        assertTrue(texts(list.getView()).startsWith("Logged in as\nanna@example.org|Log out|"));
        findText(list.getView(), app.getString(R.string.Log_out)).performClick();
        settle(20);
        // Log out asks for confirmation in a MessageDialog among the list's child fragments; its
        // negative button confirms, after which the login data is gone and the splash screen is
        // started.
        DialogFragment confirm = (DialogFragment) list.getChildFragmentManager().findFragmentByTag(MessageDialog.class.toString());
        ((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(20);
        assertFalse(AppSettings.hasLoginData(app));
        assertEquals(GuideContainerSplashScreenActivity.class.getName(), shadowOf(travel).getNextStartedActivity().getComponent().getClassName());
    }
}
