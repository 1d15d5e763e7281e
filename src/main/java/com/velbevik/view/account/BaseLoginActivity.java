package com.velbevik.view.account;

import android.app.Activity;

import com.velbevik.deeplink.TripDetails;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.view.BaseMtripActivity;

/**
 * Base of the login screens.
 */
public abstract class BaseLoginActivity extends BaseMtripActivity {

	/**
	 * Runs in the background after a login whose body names a trip that is not stored yet: the
	 * trip is downloaded and stored. Once it is stored the response is marked 220, as for a trip
	 * that was already there; otherwise it keeps its login code.
	 */
	public static void handleTripLogin(HttpResponse<Object> response, Activity activity) {
		TripDetails details = (TripDetails) response.body;
		// -10 is refreshVoyage's success code.
		if (VoyageSync.refreshVoyage(details.tripId, true, (BaseMtripActivity) activity) == -10) {
			response.code = 220;
		}
	}
}
