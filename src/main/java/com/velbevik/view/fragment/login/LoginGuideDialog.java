/*
 * A login dialog that checks the typed email and password, calls the server, stores the returned
 * user id, auth token, raw login body and guides list in persistent settings, and opens the travel
 * check screen on success. The sign-in and forgot-password buttons each get a WaitingButton task.
 * In each task, isReady validates the input, onPreExecute disables the competing controls,
 * doInBackground makes the network call and onResult reports the outcome. Sign-in results are
 * handled in handleResult, which re-enables the controls. The register button swaps this dialog
 * for the registration dialog. The content animates in while a blurred splash image loads as the
 * background.
 */
package com.velbevik.view.fragment.login;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.UserApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.helpers.ActivityUtils;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.LocationAwareDialog;
import com.velbevik.view.web.HtmlHelper;
import com.tahiti.R;

import org.json.JSONObject;

public class LoginGuideDialog extends LocationAwareDialog {

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtils.setAdjustResize(this);
        return inflater.inflate(R.layout.dialog_luxe_login_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditTextMtrip emailField = view.findViewById(R.id.emailET);
        final EditTextMtrip passwordField = view.findViewById(R.id.passwordET);

        ((TextView)view.findViewById(R.id.forgotPwdBtn))
                .setText(
                        CommonUtils.fromHtmlWithTabs(HtmlHelper.underline(getString(R.string.Forgot_password)), false, null));
        final View registerButton = view.findViewById(R.id.registerBtn);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Uses dismiss rather than cancel, so onCancel does not run and the activity stays
                // open behind the registration dialog.
                RegisterGuideFragment.showDialog(getActivity().getSupportFragmentManager());
                dismiss();
            }
        });

        final WaitingButton forgotPasswordButton = view.findViewById(R.id.waitingForgotPasswordBtn);
        final WaitingButton signInButton = view.findViewById(R.id.waitingSignInBtn);
        signInButton.setWaitingTask(new WaitingButton.WaitingTask() {

            @Override
            public final Object doInBackground() {
                // Returns null if any step of the login throws, and handleResult treats null as a
                // failure.
                return performLogin();
            }

            @Override
            public final boolean onResult(Object result) {
                return handleResult((HttpResponse<String>) result);
            }

            @Override
            public final boolean isReady() {
                // Checks run in order and stop at the first failure, which puts its error on the
                // offending field.
                if (!emailField.hasValidText()) {
                    emailField.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }

                if (!CommonUtils.isEmail(emailField.getText().toString())) {
                    emailField.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }

                if (!passwordField.hasValidText()) {
                    passwordField.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                }

                // Catches passwords that pass hasValidText but are too short; for example, a
                // 7-character password is rejected here.
                if (passwordField.getText().toString().length() < 8) {
                    passwordField.setError(getString(R.string. You_must_provide_a_valid_password_with_at_least_8_characters));
                    return false;
                }

                // Runs only after every field check passes; the host activity's internet check,
                // given the sign-in message, then decides readiness.
                return ((BaseMtripActivity) getActivity())
                        .checkInternet(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
            }

            @Override
            public final void onPreExecute() {
                // The email and password stay fixed while the request runs and no other flow can
                // start; the finally block in handleResult re-enables these controls.
                forgotPasswordButton.setEnabled(false);
                registerButton.setEnabled(false);
                passwordField.setEnabled(false);
                emailField.setEnabled(false);
            }

            private HttpResponse<String> performLogin() {
                try {
                    AppSettings helper = ((BaseMtripActivity)getActivity()).getHelper();
                    // Clears the stored user id, token, guides list and raw login body first, so a
                    // failed attempt leaves none of a previous session's values behind.
                    helper.removeKeysPersistent(
                            "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER",
                            "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2",
                            "MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY",
                            "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest");

                    Context context = getContext();
                    HttpResponse<String> response = UserApi
                            .authenticate(emailField.getText().toString(),
                                    passwordField.getText().toString(), context);
                    // A null response, or one with a null or blank body, skips all parsing and is
                    // returned unchanged.
                    if (response != null && response.body != null && !TextUtils2.isBlank(response.body)) {
                        if (response.isOk()) {
                            helper.putStringPersistent(
                                    "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest", response.body);

                            // If the body has no auth_data object, auth is null and the next call
                            // throws; the outer catch turns that into a null result.
                            JSONObject auth = new JSONObject(response.body).optJSONObject("auth_data");
                            String userId = auth.optString("uuid");
                            // An analytics failure is logged but does not stop the login from
                            // completing.
                            try {
                                if (!TextUtils2.isBlank(userId))
                                    AnalyticsHelper.setUserId(getContext(), userId);
                            } catch (Exception e) {
                                ExceptionReporter.logException(e, false);
                            }
                            helper.putStringPersistent(
                                    "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", userId);
                            String authToken = auth.optString("user_auth_token");
                            helper.putStringPersistent(
                                    "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", authToken);

                            // response is replaced by the guides request, so the caller judges
                            // success by this second call, not by the authentication.
                            response = UserApi.getGuides(authToken, userId, context);
                            // A guides response without a body gets code -504. handleResult
                            // dismisses the dialog for that code after its generic error toast.
                            if (response != null && response.body != null) {
                                JSONObject guidesJson = new JSONObject(response.body);
                                if (!response.isOk()) {
                                    JSONObject errorJson = guidesJson.optJSONObject("result");
                                    if (errorJson != null)
                                        response.body = errorJson.optString("message");
                                    // -500 marks a failed guides request; the server's result
                                    // message, when present, becomes the body that handleResult
                                    // will toast.
                                    response.code = -500;
                                } else
                                    helper.putStringPersistent(
                                            "MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY",
                                            guidesJson.optJSONArray("guides").toString());
                            } else if (response != null)
                                response.code = -504;
                        } else {
                            // A failed authentication swaps the body for the server's
                            // result.message, so the user sees that text rather than raw JSON.
                            JSONObject errorJson = new JSONObject(response.body).optJSONObject("result");
                            if (errorJson != null)
                                response.body = errorJson.optString("message");
                        }
                    }
                    return response;
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }

            private boolean handleResult(HttpResponse<String> response) {
                // The request may finish after the host activity is gone; nothing is touched in
                // that case.
                if (isActivityGone())
                    return false;

                try {
                    // A null response counts as a failure, the same as a non-OK one.
                    if (response != null && response.isOk()) {
                        AnalyticsHelper.logEvent(getContext(), "login", new BundleBuilder()
                                .putString("result", "success")
                                .bundle);
                        ActivityNavigator.openTravelCheck((BaseMtripActivity) getActivity());
                    } else {
                        AnalyticsHelper.logEvent(getContext(), "login", new BundleBuilder()
                                .putString("result", "failed")
                                .bundle);
                        // Messages are chosen in this order: a non-blank server message is
                        // toasted; otherwise, if the internet check fails, nothing more is shown
                        // here; otherwise the generic error toast appears.
                        if (response != null && !TextUtils2.isBlank(response.body))
                            TripHelper.showLongToast(response.body, getActivity());
                        else if (!((BaseMtripActivity) getActivity())
                                .checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                            // Displaying message not required
                        } else {
                            TripHelper.showLongToastRes(R.string.An_error_has_occured__please_try_later, getActivity());
                            if (response != null
                                && response.code == -504)
                                dismiss();
                        }
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                } finally {
                    // Runs even if the handling above threw, so the controls are not left
                    // disabled, unless the activity is already gone.
                    if (!isActivityGone()) {
                        forgotPasswordButton.setEnabled(true);
                        passwordField.setEnabled(true);
                        emailField.setEnabled(true);
                        registerButton.setEnabled(true);
                    }
                }

                return false;
            }
        });

        // Sends a password reset for the typed email. While it runs, only sign-in is disabled.
        forgotPasswordButton.setWaitingTask(new WaitingButton.WaitingTask() {

            @Override
            public final Object doInBackground() {
                return UserApi.requestPasswordReset(emailField.getText().toString(),
                        getContext());
            }

            @Override
            public final boolean onResult(Object result) {
                HttpResponse<String> response = (HttpResponse<String>) result;
                // Re-enables sign-in before the activity check, undoing onPreExecute whenever a
                // result arrives.
                signInButton.setEnabled(true);
                if (isActivityGone())
                    return false;

                // A -1000 code only toasts its body, if there is one, and skips the messages and
                // analytics below.
                if (response != null && response.code == -1000){
                    if (!TextUtils2.isBlank(response.body))
                        TripHelper.showLongToast(response.body, getActivity());
                    return false;
                }

                String typedEmail = emailField.getText().toString();
                if (response != null && response.isOk()) {
                    final String sDialogText = getString(
                            R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING,
                            typedEmail);
                    ActivityNavigator.showOkMessage(sDialogText, (BaseMtripActivity) getActivity());
                } else if (response != null && !TextUtils2.isBlank(response.body))
                    TripHelper.showLongToast(response.body, getActivity());
                else
                    ActivityNavigator.showOkMessage(getString(
                        R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                        "feedback@support.example"), (BaseMtripActivity) getActivity());

                // Success and failure are logged separately from the user message above, under the
                // same "login" event with action forgot_password.
                if (response != null && response.isOk())
                    AnalyticsHelper.logEvent(getContext(), "login", new BundleBuilder()
                            .putString("action", "forgot_password")
                            .putString("result", "success")
                            .bundle);
                else
                    AnalyticsHelper.logEvent(getContext(), "login", new BundleBuilder()
                            .putString("action", "forgot_password")
                            .putString("result", "failed")
                            .bundle);
                return false;
            }

            @Override
            public final void onPreExecute() {
                signInButton.setEnabled(false);
            }

            @Override
            public final boolean isReady() {
                // The forgot_password action is logged on every tap, even when the email check
                // below then fails.
                AnalyticsHelper.logEvent(getContext(), "login", new BundleBuilder()
                        .putString("action", "forgot_password")
                        .bundle);
                if (!emailField.hasValidText()) {
                    emailField.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }

                if (!CommonUtils.isEmail(emailField.getText().toString())) {
                    emailField.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }

                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The content stays hidden while the animation runs. It is made visible once the
        // animation's duration has elapsed.
        final View contentView = getView().findViewById(R.id.layoutMainLL);
        contentView.setVisibility(View.INVISIBLE);

        Animation bottomUp = AnimationUtils.loadAnimation(getContext(),
                R.anim.bottom_down);
        contentView.startAnimation(bottomUp);
        // The Handler is created on the thread running onActivityCreated, the main thread, so the
        // visibility change runs there too.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                contentView.setVisibility(View.VISIBLE);
            }

        }, bottomUp.getDuration());

        // Loads the blurred splash image as the dialog background
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                // Decodes and blurs the splash drawable in compute, off the main thread; the
                // Bitmap reaches onResult.
                return ActivityUtils.blurBitmap(CommonUtils.loadBitmapDrawable(getResources(),
                        R.drawable.mtrip_splash_screen), getContext());
            }

            // With animated true, the visibility step in onResult is skipped and the delayed
            // handler above shows the content.
            private final boolean animated = true;

            @Override
            public final void onResult(Object result) {
                Bitmap bitmap = (Bitmap) result;
                super.onResult(bitmap);

                // The task can end after the dialog or its view is gone, so both are checked
                // before setting the background.
                if (!isActivityGone()) {
                    if (bitmap != null && getView() != null)
                        ViewUtils.setBackgroundSafe(getView().findViewById(R.id.bkgLoginIV),
                                new BitmapDrawable(getResources(), bitmap));

                    if (!animated)
                        contentView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
