/*
 * Wraps an email field and a password field with their enclosing groups, and holds the
 * passwordRequired flag that decides how much of the form is in use. While the flag is false,
 * validate always passes and disableGroups and enableGroups do nothing, which lets the Okta flow
 * use the form for an email-only step. enablePasswordLogin sets the flag and shows both groups.
 * getEmail and getPassword return "" after clear, so hasCredentials is false on a cleared form.
 */
package com.velbevik.view.account.login.form;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.velbevik.api.UserAccountApi;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;

public final class CredentialsForm
{
    private View passwordGroup;
    private View emailGroup;
    protected EditTextMtrip emailField;
    protected EditTextMtrip passwordField;
    /**
     * Public and changed from outside: OktaResetClickListener sets it back to false.
     */
    public boolean passwordRequired = false;

    public CredentialsForm(boolean isPasswordEnabled, WaitingButton loginBtn, View view)
    {
        passwordRequired = isPasswordEnabled;

        passwordGroup = view.findViewById(R.id.passwordGroup);
        emailGroup = view.findViewById(R.id.emailGroup);

        emailField = view.findViewById(R.id.emailET);
        passwordField = view.findViewById(R.id.passwordET);

        // The password variation masks the typed characters.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (loginBtn != null)
        {
            CredentialsEnterListener buttonEnterListener = new CredentialsEnterListener(loginBtn);
            // The send action set here is what CredentialsEnterListener checks for.
            passwordField.setImeOptions(EditorInfo.IME_ACTION_SEND);
            passwordField.setOnEditorActionListener(buttonEnterListener);
        }
    }

    public final void setCleanListener(View.OnClickListener listener)
    {
        emailField.setCleanBtnOnClickListener(listener);
    }

    public final void disableGroups()
    {
        // In the email-only step the groups stay enabled while a request runs.
        if (!passwordRequired)
            return;
        emailGroup.setEnabled(false);
        passwordGroup.setEnabled(false);
    }

    public final void enableGroups()
    {
        if (!passwordRequired)
            return;
        emailGroup.setEnabled(true);
        passwordGroup.setEnabled(true);
    }

    public final void clear()
    {
        // Afterwards only getEmail, getPassword and hasCredentials check for null; the other
        // methods would throw.
        passwordField = null;
        emailField = null;
        passwordGroup = null;
        emailGroup = null;
    }

    public final boolean validate(BaseMtripActivity activity)
    {
        // With no password required even an empty email passes; validateEmail is the separate
        // check for that step.
        if (!passwordRequired)
            return true;
        if (!emailField.hasValidText())
        {
            activity.showMessage(R.string.You_must_provide_a_valid_email_address_or_username);
            return false;
        }
        // The email is checked first, so only one message shows, about the first bad field.
        if (!passwordField.hasValidText())
        {
            activity.showMessage(R.string.You_must_provide_a_valid_password);
            return false;
        }
        return true;
    }

    public final HttpResponse<String> buildLoginRequest(Context context)
    {
        HttpResponse<String> response = new HttpResponse<>();
        // The response carries only the code returned by loginWithEmail.
        response.code = UserAccountApi.loginWithEmail(
                emailField.getText().toString(),
                passwordField.getText().toString(),
                SuggestionDao.getInstance(context),
                context);
        return response;
    }

    public final void setGroupsEnabled(boolean enabled)
    {
        // Unlike disableGroups and enableGroups, this applies even when no password is required.
        passwordGroup.setEnabled(enabled);
        emailGroup.setEnabled(enabled);
    }

    public final boolean validateEmail(BaseMtripActivity activity)
    {
        if (!emailField.hasValidText())
        {
            activity.showMessage(R.string.You_must_provide_a_valid_email_address_or_username);
            return false;
        }
        return true;
    }

    /**
     * @return true if this form contains credentials
     */
    public final boolean hasCredentials()
    {
        return !TextUtils2.isBlank(getEmail()) && !TextUtils2.isBlank(getPassword());
    }

    public final String getEmail()
    {
        return emailField == null ? "" : emailField.getText().toString();
    }

    private String getPassword()
    {
        return passwordField == null ? "" : passwordField.getText().toString();
    }

    private void showGroups()
    {
        emailGroup.setVisibility(View.VISIBLE);
        passwordGroup.setVisibility(View.VISIBLE);
    }

    private void focusPassword()
    {
        passwordField.requestFocus();
        passwordField.requestFocusFromTouch();
        // Focus is requested on the wrapper and also on its inner EditText through ViewUtils.
        ViewUtils.focusEditText(passwordField.getEditText());
    }

    public final void showEmailOnly()
    {
        emailGroup.setVisibility(View.VISIBLE);
        // GONE takes the password group out of the layout instead of only hiding it.
        passwordGroup.setVisibility(View.GONE);
    }

    public final void addEmailWatcher(TextWatcher watcher)
    {
        emailField.addTextWatcher(watcher);
    }

    public final void enablePasswordLogin()
    {
        passwordRequired = true;
        showGroups();
        // Focus moves to the password only when an email is already typed; otherwise it stays
        // where it was.
        if (!TextUtils2.isBlank(getEmail()))
            focusPassword();
    }
}
