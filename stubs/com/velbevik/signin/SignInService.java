package com.velbevik.signin;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Stand-in for the outside sign-in services that the login forms hand over to: MSAL (Azure),
 * Okta, Auth0 and the Branch links. Those services are not rebuilt. Nobody is ever signed in
 * here: a sign-in gives no token, and no link carries data.
 */
public final class SignInService {

    /**
     * The token that the named service ("msal", "okta" or "auth0") gives after its sign-in, or
     * null when nobody signed in, which is always the case here.
     */
    public static String signIn(String service, Activity activity) {
        return null;
    }

    /**
     * The data of the link that opened the activity: empty, as no link was followed.
     */
    public static JSONObject linkData(Activity activity) {
        return new JSONObject();
    }
}
