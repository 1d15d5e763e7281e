package com.velbevik.api;

import android.content.Context;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Base642;

import java.nio.charset.StandardCharsets;

/**
 * Base for endpoints that authenticate with the user's Basic credentials.
 */
public class AuthenticatedApi {

    /**
     * Returns the `Authorization` header value (i.e. `Basic <base64-creds>`).
     */
    public static String getAuthorizationHeader(Context context) {
        String encodedAuth = getEncodedCredentials(context);
        return "Basic " + encodedAuth;
    }

    public static String getEncodedCredentials(Context context) {
        return Base642.encode(getCredentials(context).getBytes(StandardCharsets.UTF_8));
    }

    public static String getCredentials(Context context) {
        return AppSettings.getInstance(context).getUserInfo(context).getSeatPreference(context);
    }
}
