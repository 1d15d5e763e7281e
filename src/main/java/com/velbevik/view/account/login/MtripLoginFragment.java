/*
 * Shows an email-and-password login form and runs the login request through its WaitingButton. The
 * CredentialsForm is built with a password required, so its validation and group toggling are
 * active. isReady checks the fields and then the network, and onPreExecute disables the button and
 * the groups. doInBackground calls the email login API, and onResult forwards the response before
 * re-enabling the controls. credentials and mtripButton are set in onViewCreated and nulled in
 * onDestroy, so the other overrides assume a live view.
 */
package com.velbevik.view.account.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.http.HttpResponse;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.login.form.CredentialsForm;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;

public class MtripLoginFragment extends LoginBaseFragment
{
    private CredentialsForm credentials;
    private WaitingButton mtripButton;

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        credentials.clear();
        credentials = null;
        mtripButton = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.guide_login_mtrip_row, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mtripButton = view.findViewById(R.id.waitingLoginMtripBtn);

        // Passing true sets passwordRequired, so validate, disableGroups and enableGroups act
        // instead of returning early.
        credentials = new CredentialsForm(true, mtripButton, view);

        mtripButton.setWaitingTask(new WaitingButton.WaitingTask()
        {
            @Override
            public Object doInBackground()
            {
                return credentials.buildLoginRequest(getContext());
            }

            @Override
            public void onPreExecute()
            {
                mtripButton.setEnabled(false);
                credentials.disableGroups();
            }

            @Override
            public boolean onResult(Object data)
            {
                HttpResponse<String> result = (HttpResponse<String>) data;
                credentials.getEmail();
                // The callback runs while the button and groups are still disabled; they are
                // re-enabled only after it returns.
                getCallback().onLoginResult(result.copyAsObject());
                credentials.enableGroups();
                mtripButton.setEnabled(true);
                return false;
            }

            @Override
            public boolean isReady()
            {
                if (!credentials.validate((BaseMtripActivity) getActivity()))
                    return false;
                // Checked only after field validation passes, so a form error is shown before any
                // connectivity message.
                return ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
            }
        });
    }

    @Override
    public final String getLoginType()
    {
        // The login type here is the typed email, or "" once the form has been cleared.
        return credentials.getEmail();
    }

    @Override
    public final void setButtonEnabled(boolean enabled)
    {
        mtripButton.setEnabled(enabled);
        // setGroupsEnabled ignores passwordRequired, unlike the disable and enable pair used
        // around the request.
        credentials.setGroupsEnabled(enabled);
    }
}
