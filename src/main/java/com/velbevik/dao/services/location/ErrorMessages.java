package com.velbevik.dao.services.location;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Text for a failed geofencing call: the geofence status of an API error, else the exception's
 * own message.
 */
final class ErrorMessages {

    private ErrorMessages() {
    }

    static String getErrorMessage(Context context, Exception e) {
        if (e instanceof ApiException) {
            return GeofenceStatusCodes.getStatusCodeString(((ApiException) e).getStatusCode());
        }
        return e != null ? e.getLocalizedMessage() : "";
    }
}
