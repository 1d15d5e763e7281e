/*
 * Fetches a traveler token with a single GET to a fixed API host, passing -1 as guide_id and the
 * Base64 credentials without a Basic prefix as Authorization. Failures are reported through
 * ExceptionReporter together with the current network state, and null is returned.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;

import org.json.JSONObject;

public final class TokenApi extends AuthenticatedApi {
    public static HttpResponse<String> getTravelerToken(Context context) {
        try {
            String url = String.format(
                    ImageUrls.locale,
                    "https://%s/v1/travelers/claire_token?guide_id=%d",
                    "api.travelguide.example", -1);

            JSONObject headers = new JSONObject();
            headers.put("Authorization", getEncodedCredentials(context));
            headers.put("Content-Type", "application/json");

            return HttpRequests.sendWithMethod(url, "", headers, "GET", context);
        } catch (Exception e) {
            ExceptionReporter.reportException(e, CommonUtils.isNetworkConnected(context), "getToken ");
        }
        return null;
    }
}
