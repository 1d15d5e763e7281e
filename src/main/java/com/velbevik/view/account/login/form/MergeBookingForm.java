/*
 * Holds the booking login fields and builds either a booking import into the current account or a
 * plain booking login. buildMergeRequest picks the path. When a "merge_user" group ancillary
 * exists and the typed names match the stored profile values, it imports the booking and turns a
 * returned voyage_id into TripDetails. In every other case it falls back to loginWithBooking,
 * which gives only a status code. The remaining methods bind, toggle, validate, clear and prefill
 * the fields just as BookingFormHolder does.
 */
package com.velbevik.view.account.login.form;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.velbevik.api.Client;
import com.velbevik.api.UserAccountApi;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;
import org.json.JSONException;
import org.json.JSONObject;

public final class MergeBookingForm
{
    protected EditTextMtrip firstNameField;
    protected EditTextMtrip lastNameField;
    protected EditTextMtrip bookingRefField;

    public MergeBookingForm(WaitingButton bookingBtn, View view)
    {
        firstNameField = view.findViewById(R.id.firstNameET);
        lastNameField = view.findViewById(R.id.lastNameET);
        bookingRefField = view.findViewById(R.id.booking_ref_bookindIdET);
        // Sets plain text input on the reference field, whatever the layout declares.
        bookingRefField.setInputType(InputType.TYPE_CLASS_TEXT);


        // Without a button the send action on the reference field is left unwired.
        if (bookingBtn != null)
        {
            MergeEnterListener buttonEnterListener = new MergeEnterListener(bookingBtn);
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
        // Afterwards validate still runs and fails, while buildMergeRequest and the enable,
        // disable and prefill methods would throw.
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

        // Null references count as blank, so a cleared form fails with the fill-every-field
        // message.
        if (    firstName == null || firstName.isTextBlank()
                || lastName == null || lastName.isTextBlank()
                || bookingRef == null || bookingRef.isTextBlank())
        {
            hasError = true;
            activity.showMessage(R.string.Please_fill_every_fields);
        }

        return !hasError;
    }

    public final HttpResponse<TripDetails> buildMergeRequest(Context context)
    {
        HttpResponse<TripDetails> response = new HttpResponse<>();

        //check config
        Ancillary groupAncillary = AncillaryInfo.getGroupAncillary("merge_user", false, SuggestionDao.getInstance(context));
        // Without this ancillary the merge path is skipped and only the plain booking login runs.
        if (groupAncillary != null)
        {
            TravelerInfo userInfo = AppSettings.getInstance(context).getUserInfo(context);
            String profileFirstName = TextUtils2.emptyIfNull(userInfo.getDateOfBirth(context));
            String profileLastName = TextUtils2.emptyIfNull(userInfo.getPhoneNumber(context));

            HttpResponse<String> mergeResponse;

            // One non-blank profile value is enough here; the match below then decides.
            boolean areProfileNameAvailable = !TextUtils2.isBlank(profileFirstName) || !TextUtils2.isBlank(profileLastName);
            boolean areMergeFieldsFilled = !firstNameField.isTextBlank() && !lastNameField.isTextBlank() && !bookingRefField.isTextBlank();
            // The match ignores case but not spacing: profile "Anna" matches "ANNA" but not "Anna
            // ".
            boolean areNameEqual = profileFirstName.equalsIgnoreCase(firstNameField.getText().toString())
                    && profileLastName.equalsIgnoreCase(lastNameField.getText().toString());

            // import the booking only when the entered names match the profile
            if (areProfileNameAvailable && areMergeFieldsFilled && areNameEqual)
                mergeResponse = Client.importGuide(bookingRefField.getText().toString(), context);
            else
                mergeResponse = null;

            //wrap
            if (mergeResponse != null)
                response.code = mergeResponse.code;

            //unwrap
            if (mergeResponse != null && mergeResponse.isOk())
            {
                try
                {
                    JSONObject jsonBody = new JSONObject(mergeResponse.body);
                    // optInt gives 0 when voyage_id is missing or not a number, which fails the
                    // tripId > 0 check.
                    int tripId = jsonBody.optInt("voyage_id");

                    // When no id is found, the response keeps the import's own code and a null
                    // body.
                    if (tripId > 0 && mergeResponse.isOk())
                    {
                        TripDetails details = new TripDetails();
                        details.tripId = tripId;
                        response.body = details;
                        // The code becomes 220 only when a trip id was found, and the body then
                        // carries that id.
                        response.code = 220;
                    }
                }
                catch (JSONException e)
                {
                    // A malformed body is logged, and the response goes back with the import's
                    // code and no body.
                    ExceptionReporter.logException(e, false);
                }
                // Any OK import returns here and never falls back to the plain login.
                return response;
            }
            else
                // otherwise fall back to the plain booking login
                response.code = UserAccountApi.loginWithBooking(
                        firstNameField.getText().toString(),
                        lastNameField.getText().toString(),
                        bookingRefField.getText().toString(),
                        SuggestionDao.getInstance(context),
                        context);
        }
        else
        {
            // plain booking login without merge
            response.code = UserAccountApi.loginWithBooking(
                    firstNameField.getText().toString(),
                    lastNameField.getText().toString(),
                    bookingRefField.getText().toString(),
                    SuggestionDao.getInstance(context),
                    context);
        }
        // Both fallback paths leave the body null and carry only loginWithBooking's code.
        return response;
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
