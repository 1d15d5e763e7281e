/*
 * Shows a booking-import login form whose button runs a merge request in the background and passes
 * the result to the login callback. onViewCreated binds the WaitingButton and a MergeBookingForm
 * over the inflated layout, then installs a WaitingTask. In that task, isReady validates the
 * fields, onPreExecute disables them, doInBackground builds the merge or booking request, and
 * onResult re-enables the fields and reports the response. The form is prefilled from the profile
 * only after the task is in place.
 */
package com.velbevik.view.account.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.http.HttpResponse;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.login.form.MergeBookingForm;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;

public class MergeBookingLoginFragment extends LoginBaseFragment
{
    private WaitingButton bookingButton;
    private MergeBookingForm bookingForm;

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops the form's field references; bookingForm is assigned only in onViewCreated, so
        // this assumes the view was created.
        bookingForm.clearFields();
        bookingButton = null;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.guide_login_booking_row, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        bookingButton = view.findViewById(R.id.waitingLoginBookingBtn);
        bookingButton.setText(TripHelper.getImportTripStringId());

        bookingForm = new MergeBookingForm(bookingButton, view);

        bookingButton.setWaitingTask(new WaitingButton.WaitingTask()
        {
            @Override
            public Object doInBackground()
            {
                // The HttpResponse<TripDetails> returned here is the object onResult later
                // receives as data.
                return bookingForm.buildMergeRequest(getContext());
            }

            @Override
            public void onPreExecute()
            {
                bookingForm.disableFields();
            }

            @Override
            public boolean onResult(Object data)
            {
                // The cast matches the type that buildMergeRequest returns in doInBackground.
                HttpResponse<TripDetails> result = (HttpResponse<TripDetails>) data;
                bookingForm.enableFields();
                // Fields are re-enabled first, and copyAsObject turns the typed response into the
                // form the callback accepts.
                getCallback().onLoginResult(result.copyAsObject());
                return false;
            }

            @Override
            public boolean isReady()
            {
                // A false result comes with the "fill every field" message already shown by
                // validate.
                return bookingForm.validate((BaseMtripActivity) getActivity());
            }
        });

        //autoFill
        bookingForm.fillFromProfile(getContext());
    }

    /**
     * Left empty, so outside requests to toggle the controls have no effect on this fragment.
     */
    @Override
    public final void setButtonEnabled(boolean enabled)
    {
    }

    @Override
    public final String getLoginType()
    {
        // Always null, so this fragment reports no login type.
        return null;
    }

}
