/*
 * Logs in from the data of the link that opened the screen rather than from user input.
 * onViewCreated stores that link data, a JSONObject, on the button under has_branch_data_key, or
 * an empty JSONObject if reading it throws. isReady reads voyage_id from it, and doInBackground
 * verifies user_token with the server; for a positive voyage id it attaches trip details or marks
 * the response 220 when the voyage is already stored. handleResult hides the progress row, then
 * shows an expired-link dialog for a created response or passes ok and 220 responses to the
 * callback.
 */
package com.velbevik.view.account.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.UserAccountApi;
import com.velbevik.common.Tag;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.signin.SignInService;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.BaseLoginActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;
import org.json.JSONObject;

public class BranchLoginFragment extends LoginBaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_login_branch_row, container, false);
	}
	
	protected WaitingButton loginButton;
	private Tag tagHolder = new Tag() {
	};
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		loginButton = view.findViewById(R.id.waitingLoginBranchBtn);		
		loginButton.setWaitingTask(new WaitingButton.WaitingTask() {
			// Read in doInBackground; it stays 0 until isReady runs, and 0 skips the trip step.
			private int voyageId;

			@SuppressWarnings("unchecked")
			@Override
			public boolean onResult(Object response) {
				return handleResult((HttpResponse<Object>) response);
			}
			
			@Override
			public boolean isReady() {
				// optInt gives 0 when voyage_id is absent, which skips the trip step.
				voyageId = ((JSONObject) loginButton.getTag(R.string.has_branch_data_key)).optInt("voyage_id");
				return ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
			}
			
			@Override
			public void onPreExecute() {
				// Shows the branch progress row; handleResult hides it again for any status but
				// 215 while the activity is alive.
				BranchLoginFragment.this.getView().findViewById(R.id.branchLoginLL).setVisibility(View.VISIBLE);
				// Turns auto end loading back on in case an earlier 215 result turned it off.
				loginButton.setAutoEndLoading(true);
			}
			
			private boolean handleResult(HttpResponse<Object> httpResponse) {
				if (isActivityGone()) {
					return false;
				}
				if (httpResponse != null && httpResponse.hasStatus(215)) {
					// keep the button in its loading state
					loginButton.setAutoEndLoading(false);
					loginButton.showProgress();
					return false;
				}

				BranchLoginFragment.this.getView().findViewById(R.id.branchLoginLL).setVisibility(View.GONE);
				// A created response means the invitation link has expired, and the user is told
				// to sign in with email and password instead.
				if (httpResponse != null && httpResponse.isCreated()) {
					BaseMtripActivity activity = (BaseMtripActivity) getActivity();
					ActivityNavigator.showOkDialog(getString(R.string.Whoops__), getString(R.string.The_invitation_link_has_expired___Please_access_the_app_by_using_the_email_and_password_located_in_the_invitation_email__), activity);
				}
				else if (httpResponse != null && (httpResponse.isOk() || httpResponse.hasStatus(220))) {
					// Only ok and 220 reach the callback; other statuses end silently once the row
					// is hidden.
					getCallback().onLoginResult(httpResponse);
				}
				return false;
			}

			@Override
			public Object doInBackground() {
				Context context = getContext();
				HttpResponse<Object> response = new HttpResponse<Object>();
				JSONObject dataObject = (JSONObject) loginButton.getTag(R.string.has_branch_data_key);
				// optString and optInt return an empty string and 0 for missing keys, so an empty
				// JSONObject leaves the token blank.
				String token = dataObject.optString("user_token");
				int groupId = dataObject.optInt("group_id");
				
				// Verification runs only when the token is non-blank; otherwise the response keeps
				// its initial code.
				if (!response.isSuccess() && !TextUtils2.isBlank(token)) {					
					response.code = UserAccountApi.verifyLogin("", "", "", "", "", "", dataObject.optString("user_id"), token, "branch", null, null, "", -1, SuggestionDao.getInstance(getContext()), context);
				}
				
				// The trip step needs both a voyage id taken in isReady and an ok login.
				if (voyageId > 0 && response.isOk()) {
					TripDetails details = new TripDetails();
					details.tripId = voyageId;
					response.body = details;
					
					// A voyage not yet stored goes to BaseLoginActivity.handleTripLogin with the
					// trip details as body; a stored one changes the code to 220, which
					// handleResult also passes on.
					if (!VoyageQueries.hasVoyageWithId(SuggestionDao.getInstance(getContext()), voyageId)) {						
						BaseLoginActivity.handleTripLogin(response, getActivity());						
					} else {
						response.code = 220;
					}
				}
				
				return response;
			}
		});
		
		try {
			getActivity().getIntent();
			loginButton.setTag(R.string.has_branch_data_key, null);
			new BranchLoginHolder(this);
			// The data of the link that opened the screen.
			loginButton.setTag(R.string.has_branch_data_key, SignInService.linkData(getActivity()));
		} catch (Exception e) {	
			ExceptionReporter.logException(e, false);
			// An empty JSONObject lets isReady and doInBackground read defaults: voyage id 0 and a
			// blank token, so no verification runs.
			loginButton.setTag(R.string.has_branch_data_key, new JSONObject());
		}		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		loginButton = null;
	}
	
	/**
	 * There are no fields to toggle, because the login runs from link data alone.
	 */
	@Override
	public final void setButtonEnabled(boolean enabled) {
		//do nothing.
	}

	@Override
	public final String getLoginType() {
		return null;
	}
}
