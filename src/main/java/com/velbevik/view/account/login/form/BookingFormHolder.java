/*
 * Holds the first-name, last-name and booking-reference fields of a booking login and runs the
 * booking login call from them. The constructor binds the fields from a parent view and, when a
 * button is given, makes the send action on the reference field press it. validate guards the
 * request built by buildRequest, which reads the field text directly, so the fields must still be
 * bound. After clearFields, only validate copes, and it does so by reporting an error.
 */
package com.velbevik.view.account.login.form;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.velbevik.api.UserAccountApi;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;

public final class BookingFormHolder
{
    protected EditTextMtrip firstNameField;
    protected EditTextMtrip lastNameField;
    protected EditTextMtrip bookingRefField;

    public BookingFormHolder(WaitingButton bookingBtn, View view)
    {
        firstNameField = view.findViewById(R.id.firstNameET);
        lastNameField = view.findViewById(R.id.lastNameET);
        bookingRefField = view.findViewById(R.id.booking_ref_bookindIdET);

        // Sets plain text input on the reference field, whatever the layout declares.
        bookingRefField.setInputType(InputType.TYPE_CLASS_TEXT);

        // Without a button the send action is left unwired.
        if (bookingBtn != null)
        {
            ButtonEnterListener buttonEnterListener = new ButtonEnterListener(bookingBtn);
            bookingRefField.setOnEditorActionListener(buttonEnterListener);
        }
    }

    public final void disableFields()
    {
        firstNameField.setEnabled(false);
        lastNameField.setEnabled(false);
        bookingRefField.setEnabled(false);
    }

    public final void enableFields()
    {
        firstNameField.setEnabled(true);
        lastNameField.setEnabled(true);
        bookingRefField.setEnabled(true);
    }

    public final void clearFields()
    {
        // Afterwards enableFields, disableFields, setEnabled, buildRequest, isFilled and
        // fillFromProfile would throw; only validate checks for null.
        firstNameField = null;
        lastNameField = null;
        bookingRefField = null;
    }

    public final boolean validate(BaseMtripActivity activity)
    {
        boolean hasError = false;

        EditTextMtrip firstName = firstNameField;
        EditTextMtrip lastName = lastNameField;
        EditTextMtrip bookingRef = bookingRefField;

        // A null reference counts as an empty field, so a cleared form always fails with the same
        // single message.
        if (    firstName == null || firstName.isTextBlank()
                || lastName == null || lastName.isTextBlank()
                || bookingRef == null || bookingRef.isTextBlank())
        {
            hasError = true;
            activity.showMessage(R.string.Please_fill_every_fields);
        }

        return !hasError;
    }

    public final HttpResponse<String> buildRequest(Context context)
    {
        HttpResponse<String> response = new HttpResponse<>();
        // The response carries only the code returned by loginWithBooking; its body is never set.
        response.code = UserAccountApi.loginWithBooking(
                firstNameField.getText().toString(),
                lastNameField.getText().toString(),
                bookingRefField.getText().toString(),
                SuggestionDao.getInstance(context),
                context);
        return response;
    }

    public final void setEnabled(boolean enabled)
    {
        firstNameField.setEnabled(enabled);
        lastNameField.setEnabled(enabled);
        bookingRefField.setEnabled(enabled);
    }

    public final boolean isFilled()
    {
        // Same test as validate but with no message, and it assumes the fields are still bound.
        return !firstNameField.isTextBlank() &&
                !lastNameField.isTextBlank() &&
                !bookingRefField.isTextBlank();
    }

    public final void fillFromProfile(Context context)
    {
        // Prefills the first two fields with values read from the stored traveler info, empty when
        // missing; the reference field keeps its text.
        TravelerInfo userInfo = AppSettings.getInstance(context).getUserInfo(context);
        firstNameField.replaceText(TextUtils2.emptyIfNull(userInfo.getDateOfBirth(context)));
        lastNameField.replaceText(TextUtils2.emptyIfNull(userInfo.getPhoneNumber(context)));
    }
}
