/*
 * Logs in with booking details through one BookingFormHolder. isReady validates the form,
 * onPreExecute disables its fields, doInBackground builds the request from them, and onResult
 * re-enables the fields and passes each response to the parent callback. The form is prefilled
 * from the profile after the task is attached.
 */
package com.velbevik.view.account.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.http.HttpResponse;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.login.form.BookingFormHolder;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;

public class BookingLoginFragment extends LoginBaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_login_booking_row, container, false);
	}
	
	protected WaitingButton loginButton;
	private BookingFormHolder authHelper;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		loginButton = view.findViewById(R.id.waitingLoginBookingBtn);		
		authHelper = new BookingFormHolder(loginButton, view);
		
		loginButton.setWaitingTask(new WaitingButton.WaitingTask() {
			@Override
			public void onPreExecute() {
				authHelper.disableFields();
			}

			@SuppressWarnings("unchecked")
			@Override
			public boolean onResult(Object response) {
				HttpResponse<String> httpResponse = (HttpResponse<String>) response;
				authHelper.enableFields();
				// No status is inspected here, so success and failure both go to the callback.
				getCallback().onLoginResult(httpResponse.copyAsObject());
				return false;
			}

			@Override
			public Object doInBackground() {
				return authHelper.buildRequest(getContext());
			}

			@Override
			public boolean isReady() {
				// Validation alone gates this login; unlike the other fragments there is no
				// network check.
				return authHelper.validate((BaseMtripActivity) getActivity());
			}
		} );
		// Prefills the booking fields from the stored profile.
		authHelper.fillFromProfile(getContext());
	}
	
	@Override
	public final void setButtonEnabled(boolean enabled) {
		authHelper.setEnabled(enabled);
		loginButton.setEnabled(enabled);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The form is cleared, but only the button reference is nulled.
		authHelper.clearFields();
		loginButton = null;
	}
	
	@Override
	public final String getLoginType() {
		// Null because this fragment reports no login type.
		return null;
	}
}
