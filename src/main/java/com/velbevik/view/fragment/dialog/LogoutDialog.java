/*
 * Shows the signed-in user's name with logout and restore-purchase buttons. Logout calls
 * ActivityNavigator.registerMapBrowserKeys and reports action 45 through notifyAndDismiss. Restore
 * checks connectivity, logs the event, and fetches the user's guides in the background using two
 * stored persistent strings. On success it saves the returned "guides" array to persistent
 * settings, and it turns each kind of failure into a toast or a logout. onActivityCreated
 * separately reads stored user JSON to build the "Logged in as" text. Codes go to
 * GuideInAppDialog.GuideActionListener on the parent fragment or activity.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.UserApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

import org.json.JSONObject;

public class LogoutDialog extends LocationAwareDialog {
    private TextView restoreButton;
    private final boolean dismissed = false;
    private TextView loggedAsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.log_out_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.logoutBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.registerMapBrowserKeys(getContext());
                notifyAndDismiss(45);
            }
        });
        loggedAsView = view.findViewById(R.id.loggedAsTv);
        // The label starts empty and is filled only if the background read in onActivityCreated
        // finds both names.
        loggedAsView.setText("");
        restoreButton = view.findViewById(R.id.restorePurchasedBtn);
        restoreButton.setText(getString(R.string.Restore_purchased));
        restoreButton.setVisibility(View.VISIBLE);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                if (activity.checkInternet(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet)) {
                    AnalyticsHelper.logRestore(getContext());
                    AsyncRunner.runInBackground(new BackgroundTask<HttpResponse<String>>() {
                        @Override
                        public HttpResponse<String> compute() throws Exception {
                            return fetchGuides();
                        }

                        // Returns the response unchanged, without parsing, when it is null, has
                        // code 505 or has a blank body, so onResult handles those cases from the
                        // raw response.
                        private HttpResponse<String> fetchGuides() {
                            HttpResponse<String> httpResponse = null;
                            try {
                                AppSettings appSettings = ((BaseMtripActivity) getActivity()).getHelper();
                                httpResponse = UserApi.getGuides(appSettings.getStringPersistent("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", ""), appSettings.getStringPersistent("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", ""), getContext());
                                if (httpResponse == null || httpResponse.code == 505 || TextUtils2.isBlank(httpResponse.body)) {
                                    return httpResponse;
                                }
                                if (httpResponse.isOk()) {
                                    JSONObject json = new JSONObject(httpResponse.body);
                                    // The stored value is the "guides" array as a JSON string; if
                                    // that key is missing or the body is not JSON, the exception
                                    // is logged by the catch below and the response is still
                                    // returned.
                                    appSettings.putStringPersistent("MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY", json.optJSONArray("guides").toString());
                                }
                                else {
                                    // Replace the raw body with the server's error message, if any
                                    JSONObject json = new JSONObject(httpResponse.body);
                                    JSONObject jsonObject = json.optJSONObject("result");
                                    // Without a "result" object the raw error body is left as the
                                    // message shown later.
                                    if (jsonObject != null) {
                                        httpResponse.body = jsonObject.optString("message");
                                    }
                                }
                            }
                            catch (Exception e) {
                                ExceptionReporter.logException(e, false);
                            }
                            return httpResponse;
                        }

                        // Every path ends with notifyAndDismiss(44), including a null response, so
                        // a 401 response sends 45 and then 44 to the listener.
                        @Override
                        public void onResult(HttpResponse<String> httpResponse) {
                            super.onResult(httpResponse);
                            if (httpResponse != null) {
                                if (httpResponse.isOk()) {
                                    // On success a short Done toast is shown and the dialog is
                                    // dismissed before the final notification.
                                    TripHelper.showShortToastRes(R.string.Done, getActivity());
                                    dismiss();
                                }
                                else if (httpResponse.code == 401) {
                                    // Not authorized: log the user out
                                    ActivityNavigator.registerMapBrowserKeys(getContext());
                                    // The server message, already extracted by fetchGuides, is
                                    // shown only when it is not blank.
                                    if (!TextUtils2.isBlank((String) httpResponse.body)) {
                                        TripHelper.showLongToast((String) httpResponse.body, getActivity());
                                    }
                                    notifyAndDismiss(45);
                                }
                                else if (!TextUtils2.isBlank((String) httpResponse.body)) {
                                    // Any other failure that carries a message shows that message
                                    // in a long toast.
                                    TripHelper.showLongToast((String) httpResponse.body, getActivity());
                                }
                                else {
                                    // With no message at all, the generic error toast appears only
                                    // when the connectivity check passes; otherwise checkInternet
                                    // handles the not-connected case with its own message
                                    // resource.
                                    BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                                    if (activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                                        TripHelper.showLongToastRes(R.string.An_error_has_occured__please_try_later, getActivity());
                                    }
                                }
                            }
                            notifyAndDismiss(44);
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the same lookup order as GuideInAppDialog: parent fragment first, then activity, and
     * dismisses even when no listener is found.
     */
    final void notifyAndDismiss(int action) {
        if (getParentFragment() instanceof GuideInAppDialog.GuideActionListener) {
            ((GuideInAppDialog.GuideActionListener) getParentFragment()).onGuideAction(action);
        }
        else if (getActivity() instanceof GuideInAppDialog.GuideActionListener) {
            ((GuideInAppDialog.GuideActionListener) getActivity()).onGuideAction(action);
        }
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AsyncRunner.runInBackground(new BackgroundTask<String>() {
            @Override
            public String compute() throws Exception {
                AppSettings appSettings = ((BaseMtripActivity) getActivity()).getHelper();
                String guideInfoStr = appSettings.getStringPersistent("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest", "");
                JSONObject json = new JSONObject(guideInfoStr);
                JSONObject user = json.optJSONObject("user");
                String firstName = user.optString("first_name");
                String lastName = user.optString("last_name");
                // Both names must be non-blank; otherwise "" is returned and onResult leaves the
                // label empty. With first name A and last name B the text is the Logged in as
                // string, a newline, then "A B".
                if (!TextUtils2.isBlank(firstName) && !TextUtils2.isBlank(lastName)) {
                    return getString(R.string.Logged_in_as) + '\n' + firstName + ' ' + lastName;
                }
                return "";
            }

            @Override
            public void onResult(String s) {
                super.onResult(s);
                // The label is set only while the activity exists, the text is non-blank, and
                // onDestroy has not yet cleared loggedAsView.
                if (!isActivityGone() && !TextUtils2.isBlank(s) && loggedAsView != null) {
                    loggedAsView.setText(s);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these lets the null check in the logged-in callback skip work after
        // destruction.
        restoreButton = null;
        loggedAsView = null;
    }
}
