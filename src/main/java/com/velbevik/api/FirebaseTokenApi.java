/*
 * Asks the travel guide API for a Firebase auth token for the current traveler, and checks whether
 * Firebase already holds a signed-in user. The token request runs asynchronously through
 * HttpRequests.enqueue, so its outcome reaches only the supplied OkHttp callback.
 */
package com.velbevik.api;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.velbevik.http.HttpRequests;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import org.json.JSONObject;

public final class FirebaseTokenApi extends AuthenticatedApi {

    public static void fetchFirebaseToken(
            final okhttp3.Callback callback,
            final Context context) {
        try {
            AppSettings appSettings = AppSettings.getInstance(context);

            appSettings.getUserInfo(context);
            final JSONObject header = new JSONObject();
            header.put("Authorization", getEncodedCredentials(context));
            header.put("Content-Type", "application/json");
            // This GET has an empty body and carries the credentials from AuthenticatedApi. An
            // exception thrown before this point is only logged, so the callback is not invoked
            // from here.
            HttpRequests.enqueue(
                    "https://api.travelguide.example/v1/travelers/firebase_auth_token",
                    "", header, "GET", callback, context
            );
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
    }

    public static boolean isFirebaseLoggedIn() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // True only for a signed-in, non-anonymous user with a non-blank uid.
        return firebaseUser != null
                && !firebaseUser.isAnonymous()
                && !TextUtils2.isBlank(firebaseUser.getUid());
    }
}
