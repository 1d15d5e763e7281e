/*
 * Runs a staged sign-in that starts from the email alone, then hands off to Okta, unlocks a
 * password step, or verifies an Okta token once one is present. Each press of loginButton goes
 * through the same WaitingTask. What doInBackground does depends on state kept in the button's tag
 * and in the form: a stored token wins, then filled credentials, and otherwise a login-mode lookup
 * for the email. onResult answers the lookup's marker codes by starting the Okta sign-in or
 * enabling the password step, and OktaResetClickListener returns the form to the email-only stage.
 */
package com.velbevik.view.account.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.api.UserAccountApi;
import com.velbevik.base.MarkerTag;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.http.HttpResponse;
import com.velbevik.signin.SignInService;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.login.form.CredentialsForm;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.auth.TripNotFoundHelper;
import com.tahiti.R;
import org.json.JSONObject;

public class OktaLoginFragment extends LoginBaseFragment
{
    protected WaitingButton loginButton;
    /**
     * Package-private so OktaResetClickListener can clear passwordRequired and switch back to the
     * email-only layout.
     */
    CredentialsForm credentials;
    private MarkerTag callback = new MarkerTag()
    {
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.guide_login_okta_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        loginButton = view.findViewById(R.id.waitingLoginOktaLoginBtn);

        // Passing false means no password is required at first, so validate passes until
        // enablePasswordLogin switches the requirement on.
        credentials = new CredentialsForm(false, loginButton, view);
        credentials.showEmailOnly();
        credentials.setCleanListener(new OktaResetClickListener(this));

        loginButton.setWaitingTask(new WaitingButton.WaitingTask()
        {
            @Override
            public Object doInBackground()
            {
                return requestLogin();
            }

            private HttpResponse<Object> requestLogin()
            {
                // The token is kept in the button's tag under this key, put there in onResult
                // after the Okta sign-in.
                final String token = TextUtils2.toStringOrEmpty(loginButton.getTag(R.string.com_okta_key_token));
                if (!TextUtils2.isBlank(token))
                {
                    HttpResponse<Object> response = new HttpResponse<>();
                    // Only the token and the "okta" type carry values; the other strings are empty
                    // and -1 is passed through. The returned code is the response's only content.
                    response.code = UserAccountApi.verifyLogin("", "", "", "", "", "", "", "", "okta", "", "", token, -1, SuggestionDao.getInstance(getContext()), (BaseMtripActivity) getActivity());
                    return response;
                }

                // Reached after the password step has been enabled and both fields are non-blank.
                if (credentials.hasCredentials())
                    return credentials.buildLoginRequest(getContext()).copyAsObject();

                // With only an email, this asks the server which login mode the account uses.
                HttpResponse<String> loginModeResponse = UserAccountApi.getLoginMode(credentials.getEmail(), getContext());

                if (loginModeResponse != null && loginModeResponse.isOk())
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(loginModeResponse.body);
                        final String loginMode = jsonObject.optString("login_mode");

                        // optString gives "" when the key is missing, which falls through to the
                        // non-Okta answer below.
                        if ("okta".equalsIgnoreCase(loginMode))
                        {
                            HttpResponse<Object> oktaResponse = new HttpResponse<>();
                            // 30550 is a local marker that onResult checks with hasStatus; it does
                            // not come from a server reply.
                            oktaResponse.code = 30550;
                            return oktaResponse;
                        }
                    }
                    catch (Exception e)
                    {
                        // A body that is not valid JSON is logged and then handled like a non-Okta
                        // account.
                        ExceptionReporter.logException(e, false);
                    }

                HttpResponse<Object> notOktaResponse = new HttpResponse<>();
                // Also returned when the lookup is null or not OK, so any failed lookup leads to
                // the password step.
                notOktaResponse.code = 30552;
                return notOktaResponse;
            }

            @Override
            public void onPreExecute()
            {
                credentials.disableGroups();
            }

            @Override
            public boolean onResult(Object data)
            {
                // The task can finish after the activity is gone, and then nothing is touched.
                if (isActivityGone())
                    return false;

                HttpResponse<Object> result = (HttpResponse<Object>) data;
                if (result != null)
                    if (result.hasStatus(30550))
                    {
                        // keep the button in its loading state
                        loginButton.setAutoEndLoading(false);
                        loginButton.showProgress();
                        // The Okta sign-in; its token comes back in the button tag.
                        loginButton.setTag(R.string.com_okta_key_token, SignInService.signIn("okta", getActivity()));
                    }
                    else
                    {
                        if (result != null && result.hasStatus(30552))
                        {
                            // Shows the password group and makes it required, so the next press
                            // validates both fields and takes the hasCredentials branch.
                            credentials.enablePasswordLogin();
                            getCallback().onLoginFailed();
                            loginButton.showContent();
                            // OktaResetClickListener changes this label back to Next when the
                            // email is cleared.
                            loginButton.setText(R.string.Log_in);
                        }
                        else if (result.isAccepted() || result.isNonAuthoritative())
                            TripNotFoundHelper.show(credentials.getEmail(), 4, getFragmentManagerOrNull(), getContext());
                        else
                        {
                            credentials.getEmail();
                            // Any other status, including the results of token verification and
                            // password login, goes to the callback unchanged.
                            getCallback().onLoginResult(result);
                        }

                    }
                return false;
            }

            @Override
            public boolean isReady()
            {
                // This is the same tag lookup as in doInBackground. With a token present the email
                // step is over, so only the network is checked.
                final String token = TextUtils2.toStringOrEmpty(loginButton.getTag(R.string.com_okta_key_token));
                if (!TextUtils2.isBlank(token))
                {
                    return ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
                }
                else
                {
                    if (!credentials.validate((BaseMtripActivity) getActivity()))
                        return false;
                    // validate passes while no password is required, so this is the check that
                    // enforces a valid email on the first step.
                    if (!credentials.validateEmail((BaseMtripActivity) getActivity()))
                        return false;

                    return ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
                }
            }
        });

    }

    @Override
    public final String getLoginType()
    {
        return credentials.getEmail();
    }

    @Override
    public final void setButtonEnabled(boolean enabled)
    {
        credentials.setGroupsEnabled(enabled);
        loginButton.setEnabled(enabled);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Ends the progress state that the Okta branch of onResult left on by turning off auto end
        // of loading; loginButton is null before onViewCreated and after onDestroy.
        if (loginButton != null)
            loginButton.showContent();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        credentials.clear();
        credentials = null;
        loginButton = null;
        callback = null;
    }
}
