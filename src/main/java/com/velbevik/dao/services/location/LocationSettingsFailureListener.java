/*
 * Handles a failed location-settings check. It ends the caller's progress state when asked to, and
 * when the failure needs user resolution and the context is an activity, it opens the system
 * dialog for changing location settings.
 */
package com.velbevik.dao.services.location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;

final class LocationSettingsFailureListener
        implements OnFailureListener {
    private final boolean notifyOnFailure;
    private final LocationService.LocationResultListener listener;
    private final Context context;

    public LocationSettingsFailureListener(boolean notifyOnFailure, LocationService.LocationResultListener resultListener, Context context) {
        this.notifyOnFailure = notifyOnFailure;
        this.listener = resultListener;
        this.context = context;
    }

    @Override
    public final void onFailure(Exception e) {
        boolean notify = this.notifyOnFailure;
        LocationService.LocationResultListener mListener = this.listener;
        Context context = this.context;
        // notifyOnFailure carries showError from requestLocationWithSettings, so callers that
        // asked for progress callbacks get onFinished even though no location will arrive.
        if (notify && mListener != null) {
            mListener.onFinished();
        }
        // The exception must be an ApiException, because the cast throws for any other type.
        int statusCode = ((ApiException) e).getStatusCode();
        // 6: resolution required, let the user enable the location settings
        if (statusCode == 6) {
            try {
                // With a non-activity context no dialog can be started, so the failure ends here
                // with nothing shown.
                if (context instanceof Activity) {
                    ResolvableApiException userDialogException = (ResolvableApiException) e;
                    // The user's answer returns to that activity's onActivityResult with request
                    // code 309.
                    userDialogException.startResolutionForResult((Activity) context, 309);
                }
            } catch (IntentSender.SendIntentException e2) {
            }
        }
    }
}
